import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class MessageEditor extends TextBox
		implements CommandListener
{
 private int cursorSlot = 0;
 private int pendingFlag= 0;
 private Colibry app;

 private Command cancelCommand;
 private Command sendCommand;
 private Command pasteCommand;
 private Command smileCommand;
 private Command sendAlt;

 private Displayable returnTo;
 private String jid; // who is it directed to
 private String type; // type of the message
 private RosterItem contact;

 public MessageEditor(String title,Colibry midlet) {

  // Message text is limited to 1024 characters.
  super(title,"",1024,TextField.ANY);
   
   
   app=midlet;
  
  // Lower priority numbers rank higher, so Send (95) comes before Smile, Paste and Cancel.
  cancelCommand = new Command("Cancel",Command.CANCEL,99);

  smileCommand = new Command("Smile",Command.OK,96);
  sendCommand = new Command("Send",Command.OK,95);
  pasteCommand = new Command("Paste",Command.OK,97);
  this.addCommand(smileCommand);
  this.addCommand(sendCommand);
   this.addCommand(pasteCommand);
  
  this.addCommand(cancelCommand);
  this.setCommandListener(this);
 }

 public void commandAction(Command c, Displayable d) {
  // Empty text or an empty recipient closes the editor without sending.
  if((c==sendCommand) || (c == sendAlt)) {

   String body_text = this.getString();
   String toJid = jid;

   // replying to someone, who is who?
   if ((body_text != null) && (toJid!=null)) {

    if ((body_text.length() > 0) && (toJid.length() > 0)) {
     try{
     // a closed connection drops what it is given: that is a failed send too
     if(app.connection.isClosed())
      throw new Exception("not connected");
     app.connection.sendElement(new
                MessageStanza(jid, body_text, type));
                // quote reply on local chat display instantly, not actually returned from
                // the server as in jabber.
                if(contact!=null){
            // Only replies echo the sent text into the contact's history. editNew clears contact,
            // so new messages get no local copy.
            contact.addMessage(body_text, app.loginScreen.formatTime(false),app.ownJid.getDisplayName(),
            255, false);
      if(app.chatCanvas.getContact()!=null){
      // Page up is enabled unless on the last page, and page down unless on the first.
      app.chatCanvas.setHasNext(false);//page up
       app.chatCanvas.setHasPrev(false);//page down
                    if(app.chatCanvas.getContact().getCurrentIndex()<app.chatCanvas.getContact().getMessageCount()-1)
                        app.chatCanvas.setHasNext(true);//page up
                    if(app.chatCanvas.getContact().getCurrentIndex()!=0)
                        app.chatCanvas.setHasPrev(true);//page down
                app.chatCanvas.repaint();
                
                }
      }
                }catch(Exception e){
                 // The text stays in the editor, which comes back after the alert.
                 app.display.setCurrent(new Alert("Error", "Message not sent!", null, AlertType.ERROR), this);
                 return;
                }
                

    }

   }

   System.gc();
   // Goes back to the screen shown when editing started, unless sending failed.
   app.display.setCurrent(returnTo);
  }
  else if(c== cancelCommand) {
     System.gc();
   app.display.setCurrent(returnTo);
  }
  else if( (c== pasteCommand)) {
                System.gc();
                this.insert(this.app.clipboard,this.getCaretPosition());
               }
                else if( (c== smileCommand)) {
                System.gc();
                new SmilePickerCanvas(app).open();
               }
 }
  
 
 /**
  * type and the contact's jid must not be null, since new String(null) throws
  * NullPointerException.
  */
 public void editReply(RosterItem c,String txt, String type) {
  returnTo = app.display.getCurrent();
  this.type = new String(type);
    contact=c;
    setString(txt);
    setTitle(c.getName());
    jid=new String(c.getJid());
    app.display.setCurrent(this);
 }

 /**
  * The same rule holds for type and jid. Clearing contact keeps an earlier reply's contact from
  * receiving this text.
  */
 public void editNew(String title,String quote,String jid,String type) {
  contact=null;
  returnTo = app.display.getCurrent();
  this.type = new String(type);
  setString(quote);
  setTitle(title);
  this.jid = new String(jid);
  app.display.setCurrent(this);
 
 }
}
