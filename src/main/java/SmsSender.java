import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
  private String address = null;
  private String message = null;

  public SmsSender(String phone, String body) {
    if (phone == null || body == null) {
      throw new NullPointerException();
    }
    this.address = phone;
    this.message = body;
  }

  public final boolean send() {
    MessageConnection conn = null;
    boolean sent = false;
    String url = new StringBuffer().append("sms://")
        .append(this.address).toString();
    try {
      conn = (MessageConnection) Connector.open(url);
      TextMessage sms = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
      sms.setAddress(url);
      sms.setPayloadText(this.message);
      conn.send(sms);
      // Any exception from open, newMessage or send leaves this false, and the connection is still
      // closed.
      sent = true;
    } catch (Exception ignored) {
      // ignore
    } finally {
      if (conn != null) {
        try {
          conn.close();
        } catch (Exception ignored) {
          // ignore
        }
      }
    }
    return sent;
  }
}
