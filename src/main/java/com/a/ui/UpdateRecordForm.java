package com.a.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Shows the selected slot's last update date and log.
 */
class UpdateRecordForm extends Form implements CommandListener {
    /**
     * Constructs a new <code>UpdateRecordForm</code> instance.
     * initialize the back command of the update record form
     */
    UpdateRecordForm( ContentManager controller ) {
        super( Strings.updateRecordTitle );
        this.controller = controller;
      
         
        //initialize the string item describing the date
        //of the last update
        String year = controller.updateDates[controller.selectedSlot].substring(0, 2);
        String month = controller.updateDates[controller.selectedSlot].substring(2, 4);
        String day = controller.updateDates[controller.selectedSlot].substring(4, 6);
        
        dateItem = new StringItem( null, 
                                   Strings.lastUpdateLabel + 
                                   year + Strings.yearLabel +
                                   month + Strings.monthLabel +
                                   day + Strings.dayLabel );
        append( dateItem );
        
        
        //initialize the content title
        contentTitleItem = new StringItem( null, 
                                           Strings.updateContentLabel );
        append( contentTitleItem );

        
        //initialize the last update content
        contentItem = new StringItem( null,
                                      controller.updateLogs[controller.selectedSlot] );
        append( contentItem );
        
        backCommand = new Command( Strings.returnLabel, 
                                   Command.BACK,
                                   1 );
        addCommand( backCommand );

        setCommandListener( this );
    }

    /**
     * Handles commands issued to the form.
     * @param command the command issued
     * @param displayable the given screen
     */
    public void commandAction( Command command, Displayable displayable ) {
        // Back is the only command added.
        if ( command == backCommand ) {
            controller.openSlot( controller.selectedSlot );
        }
        
    } // commandAction


    private StringItem dateItem;
    private StringItem contentTitleItem;
    private StringItem contentItem;
    
    private Command backCommand;

    private ContentManager controller;

} // class UpdateRecordForm
