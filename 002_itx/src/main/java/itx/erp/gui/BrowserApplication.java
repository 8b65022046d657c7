/*
 * JavaFX entry point that opens a single BrowserStage; onhidden is static so it can be set before
 * launch(), which creates the instance itself.
 */
package itx.erp.gui;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class BrowserApplication extends Application
{
    
    public Stage mainStage;
    public static EventHandler<WindowEvent> onhidden = null;
    
    public void start( Stage stage ) throws Exception 
    {
        mainStage = new BrowserStage();
        if( onhidden != null )
            mainStage.setOnHidden(onhidden);
        mainStage.show();
        mainStage.centerOnScreen();
    }
    public void start()
    {
        launch();
    }
}
