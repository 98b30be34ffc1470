package com.a.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 *  The class implements the service information form.
 *
 */
class ServiceInfoForm extends Form implements CommandListener {

    /**
     * Constructs a new <code>ServiceInfoForm</code> instance.
     * The string item showing the service price is created
     */
    ServiceInfoForm( ContentManager controller ) {
        // Shows the selected record's description, charge note, third-party notice, provider and
        // hotline.
        super( Strings.contentAndFeeLabel );
        this.controller = controller;

        // record fields: 3 = description, 5 = provider name, 4 = hotline number
        headText = controller.records[controller.selectedItem][ 3 ] + Strings.chargeNote;
        
        // The selected record needs at least six fields. Field 5 follows thirdPartyNotice
        // directly, and field 4 follows the hotline label.
        tailText = new String( "\n" ) +
                   Strings.thirdPartyNotice +
                   controller.records[controller.selectedItem][ 5 ] + 
                   Strings.serviceHotlineLabel +
                   controller.records[controller.selectedItem][ 4 ];
        
        //create the string item showing the service price
        infoItem = new StringItem( null, headText + tailText );
        append( infoItem );

        backCommand = new Command( Strings.returnLabel, 
                                   Command.BACK,
                                   2 );
        addCommand( backCommand );

        customizeCommand = new Command( Strings.customizeLabel,
                                        Command.OK,
                                        1 );
        addCommand( customizeCommand );

        setCommandListener( this );
    }

    /**
     * Handles commands issued to the form such as back or customize
     * @param command the command issued
     * @param displayable the given screen
     */
    public void commandAction( Command command, Displayable displayable ) {
        // Only back and customize are added, so anything that is not back is the customize
        // command.
        if ( command == backCommand ) {
            //return to the selection list
            controller.openSlot( controller.selectedSlot );
        } else {
            // send the customization request
            controller.sendSms();
        }
    }

    private StringItem infoItem;

    private String headText; 
    private String tailText;

    private Command backCommand;
    private Command customizeCommand;

    private ContentManager controller;
} // class ServiceInfoForm
