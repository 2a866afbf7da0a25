/*
 * Shows a usage-limited notice driven by application properties. The constructor reads a URL, a
 * timeout and a usage limit, and it counts launches in a stored record. buildScreens makes three
 * message screens, and update runs the selected screen and turns its link results into return
 * codes, a URL launch or app shutdown. handleKeyAction chooses which screen update shows. Without
 * the URL property the controller is disabled and update returns 2.
 */
import javax.microedition.lcdui.Image;

public final class TrialController implements Runnable
{
    //<region:methods />
    //Key handler
    public final boolean handleKeyAction(int key)
    {
        // When disabled, false is returned so the key is left for other handlers.
        if (!enabled)
        {
            return false;
        }

        if (key == 2)
        {
            Display2.setSuspended(false);

            // Key 2 resumes the display and shows screen 1 once the count exceeds the limit,
            // otherwise screen 0; key 4 shows screen 2.
            if (usageCount > usageLimit )
            {
            	this.screenIndex = 1;
            }
            
            else
            {
            	this.screenIndex = 0;
            }
 
            return true;
        }

        else if (key == 4)
        {
        	exitRequested = false;
            screenIndex = 2;
            return true;
        }

        return false;
    }

    //Update
    public final int update(int time)
    {
        if (!enabled)
        {
            return 2;
        }

        if (finished)
        {
            return 0;
        }

        int[] linkData;

        int result = 0;

        // Screens are built on the first update and again after a non-zero result has dropped
        // them.
        if (screens == null)
        {
            buildScreens();
        }

        // A change of screen index takes effect on the next update: the new screen is reset, and
        // its own update is skipped for that call.
        if ((currentScreen == null)
            || (currentScreen != screens[screenIndex]))
        {
            currentScreen = screens[screenIndex];
            currentScreen.reset();
        }

        else if ((linkData = currentScreen.update(time)) != null)
        {
            // Link codes 1 and 5 request exit and return 4, code 24 opens the URL and finishes,
            // and code 6 finishes.
            if (linkData[1] == 1)
            {
                exitRequested = true;
                result = 4;
            }

            else if (linkData[1] == 24)    //Opens the link
            {
                GameMidlet.launchUrl(url);
                finished = true;
            }

            else if (linkData[1] == 5)
            {
                exitRequested = true;
                result = 4;
            }

            else if (linkData[1] == 6)
            {
                finished = true;
            }
        }

        // A non-zero result clears the commands and drops the screens, so the next update rebuilds
        // them from screen 0.
        if (result != 0)
        {
            screenIndex = 0;
            Display2.clearCommands();
            currentScreen = null;
            screens = null;
        }

        // Finishing destroys the app and ignores any exception; every later call returns 0 at
        // once.
        if (finished)
        {
            try
            {
                GameMidlet.instance.destroyApp(false);
            }

            catch (Exception e)
            {
                //.ignored
            }
        }

        return result;
    }

    //Runnable
    public final void run()
    {
    }

    public final void buildScreens()
    {
        //<1st>
        String temp = Display2.getText(-2);
        String usageText;

        if (usageLimit > 0)
        {
            // With a limit set, the first notice shows the uses left as limit - count + 1; for
            // example limit 5 and count 3 give 3.
            temp += "\\n" + Display2.format(Display2.getText(-2), new String[] { (usageLimit - usageCount + 1) + "" });

            if (usageCount <= usageLimit )
            {
                usageText = Display2.getText(-2);
            }
             
            else
            {
            	usageText = Display2.getText(-2);
            }
        }

        else
        {
            usageText = Display2.getText(-2);
        }

        //<2nd>
        String temp2;
        String temp2B;

        if (linkEnabled)
        {
            // Command 24 is registered only when the link is enabled, matching the soft key set on
            // screens 1 and 2.
            Display2.registerCommand( 24, 276, null, 0 );
            temp2 = usageText + "\\n" + Display2.getText(-2);
            temp2B = Display2.getText(-2);
        }

        else
        {
            temp2B = Display2.getText(-2);
            temp2 = usageText + "\\n" + temp2B;
        }

        // Screen 0 has soft key 1; screen 1 has 24 when the link is enabled and 6, which finishes;
        // screen 2 has 6 once uses exceed the limit, otherwise 5, which returns 4.
        screens = new ScrollMenu[3];

        //<1st>
        String title = Display2.getText(-2);

        screens[0] = new ScrollMenu();
        screens[0].initialize( 1, 2, 0 );
        screens[0].setTitle(title, null, 1);
        screens[0].setItem(1, 1, temp, (Image[]) null, 0);
        screens[0].softKeys[0] = 1;
        
        screens[0].layout( Display2.getScreenWidth(), Display2.getScreenHeight(), false );
        

        //<2nd>
        screens[1] = new ScrollMenu();
        screens[1].initialize( 1, 2, 0 );
        screens[1].setTitle(title, null, 1);
        screens[1].setItem(1, 1, temp2, (Image[]) null, 0);
        
        if (linkEnabled)
        {
        	screens[1].softKeys[ 0 ] = 24;
        }
        
        screens[1].softKeys[ 1 ] = 6;

        screens[1].layout( Display2.getScreenWidth(), Display2.getScreenHeight(), false );        

        //<3rd>
        screens[2] = new ScrollMenu();
        screens[2].initialize( 1, 2, 0 );
        screens[2].setTitle(title, null, 1);
        screens[2].setItem(1, 1, temp2B, (Image[]) null, 0);

        if (linkEnabled)
        {
        	screens[2].softKeys[ 0 ] = 24;
        }

        if (usageCount > usageLimit )
        {
        	screens[2].softKeys[ 1 ] = 6;
        }
        
        else
        {
        	screens[2].softKeys[ 1 ] = 5;
        }
        
        screens[2].layout( Display2.getScreenWidth(), Display2.getScreenHeight(), false );        
    }

    public final int getStatus()
    {
        return (enabled) ? 4 : 2;
    }
    //</region>


    //<region:constructors />
    public TrialController()
    {
        //Gets properties
        url = Display2.getProperty(10);
        // The controller is enabled whenever property 10 is present; the value "nolink" keeps it
        // enabled but turns off the link command.
        enabled = (url != null);
        linkEnabled = !"nolink".equals(url);

        //Gets the timeout (given in seconds)
        String aux = null;

        if ((aux = Display2.getProperty(11)) != null)
        {
            // The timeout is given in seconds and stored in milliseconds; a non-numeric value
            // makes parseInt throw NumberFormatException.
            timeout = Integer.parseInt(aux) * 1000;
        }

        //Gets the usage limit (and updates the usage count)
        if ((aux = Display2.getProperty(12)) != null)
        {
            usageLimit = Integer.parseInt(aux);

            if (usageLimit != 0)
            {
            	// The launch count is kept as one byte in record "pc" and incremented each time a
            	// controller is built with a non-zero limit.
            	byte[] temp = Display2.loadRecord("pc");
            	
            	if (temp != null)
            	{
            		usageCount = temp[ 0 ];
            	}
            	
            	else
            	{
            		temp = new byte[1];
            	}

            	usageCount++;
            	temp[ 0 ] = (byte) usageCount;            	
            	Display2.saveRecord("pc", temp, 1);

                // When the count is already over the limit, the first screen shown is screen 1.
                if (usageCount > usageLimit)
                {
                	this.screenIndex = 1;
                }
            }
        }
    }
    //</region>


    //<region:fields />
    //Current screen
    ScrollMenu currentScreen;
    private ScrollMenu[] screens;

    private String url;
    int screenIndex = 0;
    int startTime;
    int timeout;
    boolean exitRequested ;
    private int usageCount;
    private int usageLimit;

    private boolean linkEnabled;
    boolean enabled;
    boolean finished;
    //</region>
}
