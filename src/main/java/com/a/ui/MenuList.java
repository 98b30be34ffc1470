package com.a.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Implicit list: the slot names at indices 0..n-1, then the update entry at n, then the update
 * record entry at n+1 when one exists.
 */
class MenuList extends List implements CommandListener {

    /**
     * Constructs a new <code>MenuList</code> instance.
     * Several commands are added to the service menu list.
     */
    MenuList( ContentManager controller ) {
        // selectedSlot indexes categoryNames, so it must be 0..5.
        super( Strings.categoryNames[controller.selectedSlot], 
               List.IMPLICIT, 
               controller.slotNames,
               null );
        this.controller = controller;
        
        // back command
        backCommand = new Command( Strings.returnLabel, 
                                   Command.BACK, 
                                   2 );

        addCommand( backCommand );

        // select command
        selectCommand = new Command( Strings.selectLabel, 
                                     Command.OK, 
                                     1 );
        addCommand( selectCommand );
        
        // Appended after the slot names, so its index is slotNames.length. commandAction relies on
        // this.
        append( Strings.updateLabel, null );
      
        // show the update record command when there is a recorded for
        //the selected category.
        if (controller.updateDates[controller.selectedSlot].length() > 0) {
            append( Strings.updateRecordLabel, null );
        }

        setCommandListener( this );
    }

    /**
     * Handles commands issued to the list view.
     * @param command the command issued
     * @param displayable the given screen
     */
    public void commandAction( Command command, Displayable displayable ) {
        if ( command == backCommand ) {
            // return to the canvas menu
            controller.showLoadingScreen();
        } else if ( command == selectCommand ) {
            // The update entry is always present, so the list is never empty.
            int selectionIndex = getSelectedIndex();
            
            // show information of the selected feature if it exists
            if (selectionIndex < controller.slotNames.length) {
                controller.showSelection( selectionIndex );
            }
            
            // initiate update operation
            if (selectionIndex == controller.slotNames.length) {
                controller.startDownload();
            }
            
            // show update record if it exists
            if (selectionIndex == controller.slotNames.length + 1) {
                controller.showUpdateRecord();
            }
            
        } else {
        	// Any other command, such as the list's own SELECT_COMMAND fired by an implicit
        	// selection, is handled the same as select.
        	int selectionIndex = getSelectedIndex();
            
            // show information of the selected feature if it exists
            if (selectionIndex < controller.slotNames.length) {
                controller.showSelection( selectionIndex );
            }
            
            // initiate update operation
            if (selectionIndex == controller.slotNames.length) {
                controller.startDownload();
            }
            
            // show update record if it exists
            if (selectionIndex == controller.slotNames.length + 1) {
                controller.showUpdateRecord();
            }
        }  //endif
    }

    
    /* fields */
    private ContentManager controller;

    private Command backCommand;
    private Command selectCommand;
} //class MenuList
