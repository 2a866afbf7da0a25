import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The platform: the full-screen Canvas the midlet runs in, and the engine services
 * (texts, resources, soft-key commands, records, properties, sound and the trial gate).
 */
public final class Display2 extends Canvas
{
	/**
	 * The running midlet and its Canvas.
	 */
	private static GameMidlet midlet;
	private static Display2 canvas;

	private static SpriteRenderer renderer;
	private static TrialController controller;
	private static Hashtable texts;

	/**
	 * The command table (by command id) and the commands shown on the soft keys (0 left, 1 right).
	 */
	private static int[] commandTexts = new int[128];
	private static int[] commandTypes = new int[128];
	private static Image[] commandIcons = new Image[128];
	private static int[] softKeys = { -1, -1 };

	private static Font barFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	private static Player music;

	private static boolean suspended;

	/**
	 * True once the game has booted: from then on the TrialController holds the game while it shows.
	 */
	private static boolean trialStarted;
	private static long lastFrameTime;

	private Display2()
	{
		setFullScreenMode(true);
	}


	//-----------------------------------------------------------------------------
	// Lifecycle and frame

	public static void register(GameMidlet owner)
	{
		midlet = owner;
		canvas = new Display2();
		trialStarted = false;
	}

	public static void setVisible(boolean visible)
	{
		try {
			Display.getDisplay(midlet).setCurrent(visible ? canvas : null);
		} catch (Exception e) {
		}
	}

	public static void initialize()
	{
		renderer = new SpriteRenderer();
		texts = new Hashtable();
		try {
			String all = new String(getBytes(Display2.class.getResourceAsStream("/res/text.txt")), "UTF-8");
			int start = 0;
			while (start < all.length())
			{
				int end = all.indexOf('\n', start);
				if (end < 0) end = all.length();
				String line = all.substring(start, end);
				start = end + 1;
				// Without this, a file with CRLF line ends would leave a CR at the end of each
				// text.
				if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
				int tab = line.indexOf('\t');
				if (tab > 0 && !line.startsWith("#"))
				{
					// Lines are "id<TAB>text". A tab at position 0 or a leading '#' skips the
					// line. An id that is not a number throws, which ends the parse and keeps the
					// texts read so far.
					texts.put(new Integer(Integer.parseInt(line.substring(0, tab).trim())), line.substring(tab + 1));
				}
			}
		} catch (Exception e) {
		}
		// This runs even when the text file fails to load, so the soft keys and the trial gate
		// always exist after initialize.
		clearCommands();
		controller = new TrialController();
	}

	/**
	 * Called once the game has booted (fonts and commands loaded): the trial gate takes over.
	 */
	public static void startTrial()
	{
		trialStarted = true;
	}

	/**
	 * True while the TrialController holds the player (its screens show instead of the game).
	 */
	private static boolean isHeld()
	{
		// Before startTrial the gate never holds, even when the controller is enabled.
		return trialStarted && controller.enabled && !controller.exitRequested;
	}

	/**
	 * Starts a frame. Returns false when the game must not run this frame (the trial gate holds it).
	 */
	public static boolean beginFrame()
	{
		long time = System.currentTimeMillis();
		// The step is clamped to 0..500 ms. The first frame (lastFrameTime 0), a long suspend or a
		// clock set back therefore never passes a huge or negative step to the trial gate.
		int elapsed = (int) Math.max(0, Math.min(time - lastFrameTime, 500));
		lastFrameTime = time;

		if (!isHeld())
		{
			return true;
		}
		// While the gate holds, only an update result of 4 lets the game run this frame. The
		// update itself still runs every frame.
		return controller.update(elapsed) == 4;
	}

	public static void endFrame()
	{
		canvas.repaint();
		canvas.serviceRepaints();
	}

	public static void onLifecycle(int event)
	{
		// Event 0 suspends; event 1 resumes and shows the canvas again. Other events are ignored.
		if (event == 0)
		{
			setSuspended(true);
		}
		else if (event == 1)
		{
			setSuspended(false);
			setVisible(true);
		}
	}

	public static void suspend()
	{
		setSuspended(true);
	}

	public static void setSuspended(boolean value)
	{
		suspended = value;
	}

	public static void releaseAll()
	{
		if (music != null)
		{
			try {
				music.close();
			} catch (Exception e) {
			}
			music = null;
		}
	}

	public static void closeDisplay()
	{
		setVisible(false);
	}

	public static TrialController getController()
	{
		return controller;
	}

	public static SpriteRenderer getRenderer()
	{
		return renderer;
	}

	public static void collectGarbage()
	{
		System.gc();
	}

	protected void paint(Graphics g)
	{
		// Nothing is drawn before initialize has made the renderer.
		if (renderer == null)
		{
			return;
		}
		renderer.setGraphics(g);
		int width = getWidth();
		int height = getHeight();
		if (isHeld())
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, width, height);
			if (controller.currentScreen != null)
			{
				controller.currentScreen.paint(g);
			}
		}
		else
		{
			midlet.render(g);
		}

		// The soft-key bar.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, width, height);
		g.setFont(barFont);
		int barHeight = getCommandBarHeight();
		for (int side = 0; side < 2; side++)
		{
			int id = softKeys[side];
			if (id < 0)
			{
				continue;
			}
			int anchor = Graphics.BOTTOM | (side == 0 ? Graphics.LEFT : Graphics.RIGHT);
			int x = side == 0 ? 0 : width;
			// An icon replaces both the label and its black box.
			if (commandIcons[id] != null)
			{
				g.drawImage(commandIcons[id], x, height, anchor);
				continue;
			}
			String label = getText(commandTexts[id]);
			// Adds 3 pixels of margin on each side of the label, matching the 3 used for the
			// text's x.
			int labelWidth = barFont.stringWidth(label) + 6;
			g.setColor(0);
			g.fillRect(side == 0 ? 0 : width - labelWidth, height - barHeight, labelWidth, barHeight);
			g.setColor(0xFFFFFF);
			g.drawString(label, side == 0 ? 3 : width - 3, height - 1, anchor);
		}
	}


	//-----------------------------------------------------------------------------
	// Input

	protected void keyPressed(int keyCode)
	{
		onKey(keyCode, 0);
	}

	protected void keyReleased(int keyCode)
	{
		onKey(keyCode, 1);
	}

	protected void keyRepeated(int keyCode)
	{
		onKey(keyCode, 2);
	}

	/**
	 * Sends a key to the midlet, or to the trial screen while it holds the game; a soft key that
	 * shows a command also sends the command (event 3).
	 */
	private static void onKey(int keyCode, int type)
	{
		// Keys are dropped while suspended, and before initialize has made the controller.
		if (suspended || controller == null)
		{
			return;
		}
		int command = -1;
		// Only a press of -6 (left slot) or -7 (right slot) fires the command on that soft key.
		// Release and repeat send just the key.
		if (type == 0 && (keyCode == -6 || keyCode == -7))
		{
			command = softKeys[keyCode == -6 ? 0 : 1];
		}
		if (isHeld())
		{
			ScrollMenu screen = controller.currentScreen;
			if (screen != null)
			{
				screen.handleKeyEvent(keyCode, type);
				if (command != -1)
				{
					// The key goes first, then the command as event 3.
					screen.handleKeyEvent(command, 3);
				}
			}
			return;
		}
		midlet.handleInput(keyCode, type);
		if (command != -1)
		{
			midlet.handleInput(command, 3);
		}
	}

	/**
	 * Turns arrows, fire and the digit keys into the actions '2' up, '8' down, '4' left, '6' right
	 * and '5' fire; other codes come back unchanged.
	 */
	public static int mapKey(int keyCode)
	{
		// Non-negative codes pass through unchanged. Only negative codes are looked up as game
		// actions, and a lookup that throws leaves the code unchanged.
		if (keyCode >= 0)
		{
			return keyCode;
		}
		int action = 0;
		try {
			action = canvas.getGameAction(keyCode);
		} catch (Exception e) {
		}
		switch (action)
		{
			case UP:
				return '2';
			case DOWN:
				return '8';
			case LEFT:
				return '4';
			case RIGHT:
				return '6';
			case FIRE:
				return '5';
		}
		return keyCode;
	}


	//-----------------------------------------------------------------------------
	// Soft keys and commands

	public static void registerCommand(int id, int textId, Image icon, int type)
	{
		// Ids outside 0..127 are ignored.
		if (id >= 0 && id < 128)
		{
			commandTexts[id] = textId;
			commandIcons[id] = icon;
			commandTypes[id] = type;
		}
	}

	public static int getEntryType(int id)
	{
		return id >= 0 && id < 128 ? commandTypes[id] : -1;
	}

	public static void clearCommands()
	{
		softKeys[0] = -1;
		softKeys[1] = -1;
	}

	/**
	 * Shows a command on a soft key: side 1 left, 3 right, 0 by the command's type
	 * (0 on the left, others such as back and exit on the right), or the other side when that one is taken.
	 */
	public static void setSoftKey(int id, int side)
	{
		if (id < 0 || id >= 128)
		{
			return;
		}
		int slot;
		if (side == 1)
		{
			slot = 0;
		}
		else if (side == 3)
		{
			slot = 1;
		}
		else
		{
			slot = commandTypes[id] == 0 ? 0 : 1;
			// A type 0 command goes left, but moves to the right when left is taken and right is
			// free. With both sides taken it replaces the command on its own side.
			if (softKeys[slot] != -1 && softKeys[1 - slot] == -1)
			{
				slot = 1 - slot;
			}
		}
		softKeys[slot] = id;
	}

	public static int getCommandBarHeight()
	{
		return barFont.getHeight() + 2;
	}

	public static int getScreenWidth()
	{
		return canvas.getWidth();
	}

	public static int getScreenHeight()
	{
		return canvas.getHeight();
	}


	//-----------------------------------------------------------------------------
	// Texts

	public static String getText(int id)
	{
		String text = texts == null ? null : (String) texts.get(new Integer(id));
		// Unknown ids, and any id before initialize, give "" rather than null.
		return text == null ? "" : text;
	}

	/**
	 * Fills the text's %s placeholders with the arguments, in order.
	 */
	public static String format(String text, String[] args)
	{
		// Surplus arguments are dropped and surplus placeholders stay as "%s": format("%s of %s",
		// {"3"}) gives "3 of %s".
		StringBuffer result = new StringBuffer();
		int from = 0;
		for (int i = 0; i < args.length; i++)
		{
			int at = text.indexOf("%s", from);
			if (at < 0)
			{
				break;
			}
			result.append(text.substring(from, at)).append(args[i]);
			from = at + 2;
		}
		return result.append(text.substring(from)).toString();
	}


	//-----------------------------------------------------------------------------
	// Resources: resource id N is the file /res/N

	private static InputStream open(int id)
	{
		return Display2.class.getResourceAsStream("/res/" + id);
	}

	private static byte[] getBytes(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, n);
		}
		// The stream is closed here, so callers must not reuse it.
		in.close();
		return out.toByteArray();
	}

	public static byte[] getResourceBytes(int id)
	{
		try {
			// A missing resource or a read error gives null.
			return getBytes(open(id));
		} catch (Exception e) {
			return null;
		}
	}

	public static DataInputStream openResource(int id)
	{
		InputStream in = open(id);
		return in == null ? null : new DataInputStream(in);
	}

	public static Image getImage(int id)
	{
		try {
			InputStream in = open(id);
			Image image = Image.createImage(in);
			in.close();
			return image;
		} catch (Exception e) {
			return null;
		}
	}


	//-----------------------------------------------------------------------------
	// Records, properties and sound

	public static byte[] loadRecord(String name)
	{
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Only record 1 is used. openRecordStore with false does not create the store, so a
			// missing one lands in the catch and gives null.
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveRecord(String name, byte[] data, int length)
	{
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// The first save adds the record; later saves overwrite record 1, the id a new store
			// gives its first record.
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, length);
			}
			else
			{
				store.setRecord(1, data, 0, length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * The trial properties: 10 the buy URL ("nolink" for none), 11 the play time in seconds,
	 * 12 the launch limit.
	 */
	public static String getProperty(int id)
	{
		String name = id == 10 ? "DCHook-Trial-URL" : id == 11 ? "DCHook-Trial-Seconds" : id == 12 ? "DCHook-Trial-Launches" : null;
		return name == null ? null : midlet.getAppProperty(name);
	}

	/**
	 * Plays a sound resource (loops: -1 for ever), stopping the one before. Fails quietly.
	 */
	public static void playMusic(int id, int loops)
	{
		// The previous player is closed first, so at most one plays.
		releaseAll();
		try {
			music = Manager.createPlayer(open(id), "audio/x-wav");
			music.setLoopCount(loops);
			music.start();
		} catch (Throwable e) {
			music = null;
		}
	}
}
