package com.a.ui;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen with six selectable slots drawn over a logo; while the ContentManager is not ready
 * it also paints a progress bar.
 */
class CategoryCanvas extends Canvas implements CommandListener {
    /**
     * Constructs a new <code>CategoryCanvas</code>.
     * load the image resources
     * create and add related commands to the menu canvas
     */
    CategoryCanvas( ContentManager controller ) {
        this.controller = controller;
        // initialize the image resources for the logo and the menu
        try {
            // If the logo fails to load, the menu image is not attempted either, so both images
            // stay null.
            logoImage = Image.createImage( logoPath );
            menuImage = Image.createImage( menuImagePath );
        } catch ( IOException e ) {
            // do not show the image when there is no resource
        }

        // Exit and select features
        backCommand = new Command( Strings.backCmdLabel, 
                                   Command.EXIT, 
                                   2 );
        // Priority 1 is ahead of the back command's 2, so the select command is offered first.
        selectCommand = new Command( Strings.selectLabel, 
                                     Command.OK, 
                                     1 );

        addCommand( backCommand );
        
        addCommand( selectCommand );
        

        setCommandListener( this );
    }

    /**
     * Paints the menu canvas.
     * The logo image is painted first. After a small progress bar is painting.
     * When a menu item is selected, the blue slide bar is painted at the proper location
     */
    public void paint( Graphics g ) {
        // Widen the clip to the whole canvas so the logo or background covers everything, not just
        // the region being repainted.
        g.setClip( 0, 0, this.getWidth(), this.getHeight() );
        
        // decide whether the logo has been initialized
        if (logoImage != null) {
            g.drawImage( logoImage, 0, 0, Graphics.TOP | Graphics.LEFT );
        } else {
            g.setColor( bgColor );
            g.fillRect( 0, 0, this.getWidth(), this.getHeight() );
        }
        
        // paint the selected item in the menu
        drawSelectionFrame( g );
        
        
        // drawSelectionFrame narrows the clip to one item frame; reset it here or the progress bar
        // would be clipped away.
        g.setClip( 0, 0, this.getWidth(), this.getHeight() );
        
        // decide whether the controller finishes initialization
        if (!ContentManager.instance.ready) {
        	//initialize the width of the progress bar
            int barWidth = this.getWidth() - 2 * logoOffset;
            //initialize the y coordinate of the progress bar
            int barY = this.getHeight() / 2;
            
            // Multiply before dividing so integer division does not truncate to zero: barWidth 136
            // at progress 3 of 10 gives 136*3/10 = 40. maxProgress must not be zero.
            int progWidth = barWidth * ContentManager.instance.progress /
                               ContentManager.instance.maxProgress;
        	
            //make sure the min width of the progress bar is 1
            if (progWidth < 1) {
            	// Keeps the fill width progWidth - 1 from going negative.
            	progWidth = 1;
            }

	        // draw the progress bar's border
	        g.setColor( barBgColor );
            g.drawRect( logoOffset, barY, barWidth, 10 );


            // fill the progress bar
	        g.setColor( barFillColor );
	        // Inset one pixel inside the border. drawRect covers barWidth+1 by 11 pixels, so a
	        // full bar fills the barWidth-1 by 9 interior exactly.
	        g.fillRect( logoOffset + 1, barY + 1, progWidth - 1, 9 );
        }
    }
    
    
    /**
     * Paint the slide bar to indicate which item is selected
     * @param g the given graphics instance to paint the slide bar
     */
    private void drawSelectionFrame( Graphics g ) {
        // draw the slide bar highlighting the current item
        g.setClip( itemCoords[selectedIndex][0], itemCoords[selectedIndex][1], itemFrameWidth, itemFrameHeight );
        // The menu image holds one frame per item side by side, each itemFrameWidth wide. Shifting
        // left by itemFrameWidth * selectedIndex puts that frame under the clip: index 2 at x 50
        // draws the image at -104, showing columns 154 to 230. Anchor 0 is treated as TOP | LEFT.
        g.drawImage( menuImage, 
        		     itemCoords[selectedIndex][0] - itemFrameWidth * selectedIndex,
        		     itemCoords[selectedIndex][1],
        		     0 );
    } // drawSelectionFrame

    
    /**
     * Handles key released events. Will switch the highlighted slidebar.
     */
    protected void keyReleased( int keyCode ) {
    	switch (getGameAction(keyCode)) {
	        // getGameAction returns 0 for keys that map to no game action.
	        case 0:
	        	// keys without a game action; -22 is a device-specific soft key
	        	switch (keyCode) {
	        	    case -22: {
	        		    controller.openSlot( this.selectedIndex );
	        		    return;
	        	    }
	        	    default:
	        	        return;
	        	}
	        case DOWN:
	        case RIGHT:
	            previousIndex = selectedIndex;
	            ++selectedIndex;
	            // Wraps over the six items 0..5, matching the rows of itemCoords.
	            if (selectedIndex > 5) {
	                selectedIndex = 0;
	            } // endif
	            repaint();
	            // Forces the pending paint to finish before returning, so the highlight moves at
	            // once.
	            serviceRepaints();
	            break;
	        case UP:
	        case LEFT:
	            previousIndex = selectedIndex;
	            --selectedIndex;
	            if (selectedIndex < 0) {
	                selectedIndex = 5;
	            } // endif
	            repaint();
	            serviceRepaints();
	            break;
            case FIRE:
            	controller.openSlot( this.selectedIndex );
            	break;
                
            default:
                break;
    	} 
    } //keyReleased

    /**
     * Handles commands issued to the canvas.
     * @param command the command issued
     * @param displayable the given screen
     */
    public void commandAction( Command command, Displayable displayable ) {
        // Commands are matched by identity, not by label.
        if ( command == backCommand ) {
            controller.exit();
        }
        
        if ( command == selectCommand ) {
            controller.openSlot( selectedIndex );
        }
        
    } // commandAction

    
    private ContentManager controller = null;

    static final String logoPath = new String("/resi/infologo.png");
    static final String menuImagePath = new String("/resi/infomenu.png");

    private Image logoImage = null;
    private Image menuImage = null;

    /** Position of each selection item */
    private static final int[][] itemCoords = new int[][]
    {
        { 18, 40 },
        { 70, 130 },
        { 50, 40 },
        { 50, 110 },
        { 10, 130 },
        { 18, 50 }
    };

    // width of one selection item
    private static final int itemFrameWidth = 77;
    // height of one selection item
    private static final int itemFrameHeight = 29;
    // current selected item
    private int selectedIndex = 0;
    // item selected prior to the current one
    private int previousIndex = 0;
    
    
    private Command backCommand;
    private Command selectCommand;

    private final int bgColor = 0x00ffffff;
    private final int fillColor = 0x00ffffff;
    private final int barBgColor = 0x00004040;
    private final int blankColor = 0x00ffffff;
    private final int barFillColor = 0x000000ff;

    private final int logoOffset = 20;

    private final int itemGap = 10;
} // class CategoryCanvas
