/*
 * Sends one HTML test message through the email service taken from the shared ErpObjectContainer,
 * printing a line before and after the send; main runs it and prints the stack trace of any
 * exception.
 */
package itx.erp.webmail.test;

import itx.erp.ErpObjectContainer;
import itx.erp.webmail.model.EmailMessage;
import itx.erp.webmail.service.EmailService;

public class TestMail {
    public TestMail(){}
    
    public void run() throws Exception {
        ErpObjectContainer oc = ErpObjectContainer.getInstance();
        // The returned configuration is discarded; only the call is made, before the email service
        // is fetched.
        oc.getAppConfig();
        EmailService serv = oc.getEmailService();
        
        EmailMessage m = new EmailMessage();
        m.setTextContent("<div>Hallo,<br/>Dit is een test mailtje<br/><b>groetjes</b></div>");
        m.setSubject("Test mail in 1,2,3...");
        m.addTo("recipient@example.org", "Test Recipient");
        
        System.out.println("Sending mail");
        serv.sendMail(m);
        // Reached only if sendMail returns without throwing.
        System.out.println("Sending mail done");
    }
    
    public static void main(String [] args){
        try {
            TestMail m = new TestMail();
            m.run();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
