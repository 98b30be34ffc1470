/*
 * Asks whether to refresh the selected category's content. Either choice clears that slot's prompt
 * flag and reopens the slot's list, and Update then also starts a download.
 */
package com.a.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

class UpdatePromptForm extends Form implements CommandListener {
    
	UpdatePromptForm( ContentManager controller ) {
		super( Strings.contentUpdateTitle );
		this.controller = controller;
		
	    contentItem = new StringItem( null, Strings.contentUpdatePrompt );
	    append( contentItem );

	    updateCommand = new Command( Strings.updateButton, Command.OK, 1 );
	    addCommand( updateCommand );

	    // CANCEL with priority 2 ranks below the OK update command, which has priority 1.
	    skipCommand = new Command( Strings.skipLabel, Command.CANCEL, 2 );
	    addCommand( skipCommand );

	    setCommandListener( this );
	    
	    
	}
	
    public void commandAction( Command command, Displayable displayable ) {
        if ( command == updateCommand ) {
            // Clearing the flag before openSlot means the slot is no longer marked for prompting
            // by the time the list is reopened.
            controller.promptUpdate[ controller.selectedSlot ] = false;
            controller.openSlot( controller.selectedSlot );
            controller.startDownload();
        }
        
        if ( command == skipCommand ) {
            controller.promptUpdate[ controller.selectedSlot ] = false;
            controller.openSlot( controller.selectedSlot );
        }

    } // commandAction
	
	
	private StringItem contentItem;

    private Command updateCommand;
    private Command skipCommand;
	
	private ContentManager controller;
	
} // class UpdatePromptForm
