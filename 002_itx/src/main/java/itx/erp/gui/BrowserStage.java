/*
 * Desktop window that shows the web interface in a WebView, logging in through a local admin
 * session token appended to the URL, and that remembers its size. The size is read from app
 * settings, with defaults of 1000 by 700, both at construction and again when shown. The width and
 * height listeners are only attached in onShown, after the stored size has been applied, and are
 * removed in onHiding, so only resizes made while the window is visible are written back.
 */
package itx.erp.gui;

import itx.erp.ErpObjectContainer;
import itx.erp.base.model.WebSession;
import itx.erp.helper.ErpConfig;

import java.awt.SplashScreen;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

public class BrowserStage extends Stage
{
    protected BorderPane root;
    protected WebView webView;
    
    public BrowserStage()
    {
        final ErpObjectContainer objectContainer = ErpObjectContainer.getInstance();
        root = new BorderPane();
        // The base URL comes from the erp.weburl system property; if the session lookup fails, the
        // page loads without the auth parameter.
        String url = System.getProperty("erp.weburl");
    
        try {
            WebSession webSession = objectContainer.getWebSessionService().getLocalAdminSession();
            url += "?jtbauth="+webSession.getCookieValue();
            
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
        
        webView = new WebView();
        // The user agent is replaced only when the engine's default one lacks "JavaFX".
        if( webView.getEngine().getUserAgent().indexOf("JavaFX") == -1 )
            webView.getEngine().setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/616.1 (KHTML, like Gecko) JavaFX/21 Safari/616.1");
        webView.getEngine().load(url);
        root.setCenter(webView);
        Scene scene = new Scene(root);
        this.setScene( scene );
        // A settings failure is ignored and the window keeps its default size.
        try {
            ErpConfig appConfig = objectContainer.getAppConfig();
            Integer width = appConfig.getSettingInt("app_width", 1000 );
            Integer height = appConfig.getSettingInt("app_height", 700);
            if( width != null ) this.setWidth(width);
            if( height != null ) this.setHeight(height);
        } catch( Exception ex ) {
            
        }
        
        
        this.centerOnScreen();
        String appName = objectContainer.getProperty("publicAppName");
        String publicVersion = objectContainer.getProperty("publicVersion");
        // The title joins the public app name and version with a space.
        this.setTitle(appName+" "+publicVersion);
        
        // Each resize stores the new window width, and the height listener below does the same for
        // height, so the stored size is the size that is restored.
        ChangeListener widthListener = new ChangeListener<Number>(){
            public void changed( ObservableValue<? extends Number> observable, Number oldValue, Number newValue ) {
                try { 
                    objectContainer.getAppConfig().setSetting("app_width", newValue.intValue() );
                } catch( Exception e ) {}
            }
        };
        final ChangeListener heightListener = new ChangeListener<Number>(){
            public void changed( ObservableValue<? extends Number> observable, Number oldValue, Number newValue ) {
                try { 
                    objectContainer.getAppConfig().setSetting("app_height", newValue.intValue() );
                } catch( Exception e ) {}
            }
        };
       // Detaching on hide means a later show does not register the listeners a second time.
       setOnHiding( evt -> {
            widthProperty().removeListener(widthListener);
            heightProperty().removeListener(heightListener);
        });
        
        
       setOnShown( evt -> {
           
            Integer width = null;
            Integer height = null;
            try {
                ErpConfig appConfig = objectContainer.getAppConfig();
                width = appConfig.getSettingInt("app_width",1000  );
                height = appConfig.getSettingInt("app_height",700 );
            } catch( Exception e ) {
                e.printStackTrace();
            }
            // Stored sizes are clamped to at least 100, so a stored width of 40 opens at 100.
            if( width == null || width < 100 ) width= 100;
            if( height == null || height < 100 ) height = 100;
            
            System.out.println("w/h: "+width+" / "+height );
            BrowserStage.this.setWidth( width );
            BrowserStage.this.setHeight( height );
            widthProperty().addListener(widthListener);
            heightProperty().addListener(heightListener);
            
            BrowserStage.this.centerOnScreen();
            
            // Closes the AWT splash screen once the window is shown, if the application was
            // started with one.
            if (SplashScreen.getSplashScreen() != null) {
               SplashScreen.getSplashScreen().close();
           }
                
        });
    }
}
