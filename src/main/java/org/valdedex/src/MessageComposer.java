package org.valdedex.src;

import java.util.Enumeration;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

public final class MessageComposer implements CommandListener, CommandCallback {
    private Displayable returnScreen;
    private StreetSmart app;
    InputForm screen;
    private boolean mobileMode;
    private String signature;
    private TextField recipientField;
    private StringItem hintItem;
    private StringItem previewItem;
    private Command sendCommand;
    private Command addContactCommand;
    private Spacer spacer;
    private Command historyCommand;
    private Command cancelCommand;
    private Command backCommand;
    private ConfigData details;
    private List historyList;
    private String[] historyItems;
    private Command doneCommand;
    private Command[] doneCommands;
    public ProgressGauge sendingTask;
    private Command ccancel = null;
    private List contactlist = null;
    private String[][] Contactnos = null;

    private void reset() {
        this.sendCommand = null;
        this.returnScreen = null;
        this.mobileMode = true;
        if (this.screen != null) {
            this.screen.deleteAll();
        }
        this.screen = null;
        this.recipientField = null;
        this.historyCommand = null;
        this.addContactCommand = null;
        this.cancelCommand = null;
        this.hintItem = null;
        this.previewItem = null;
        this.details = null;
        this.historyList = null;
        this.historyItems = null;
        this.backCommand = null;
        this.doneCommand = null;
        this.spacer = null;
    }

    public MessageComposer() {
        this.reset();
    }

    public MessageComposer(StreetSmart app, String title, ConfigData details, boolean ismobile) {
        this.app = app;
        this.doneCommand = null;
        this.doneCommands = null;
        if (this.screen == null) {
            this.screen = InputForm.createWithListener(title, this);
        }
        this.mobileMode = ismobile;
        this.details = details;
        boolean mobile = ismobile;
        MessageComposer composer = this;
        composer.mobileMode = mobile;
        if (composer.recipientField != null) {
            composer.recipientField = null;
        }
        if (composer.hintItem == null) {
            composer.hintItem = new StringItem("", "Use 'Menu' > 'Add Contact' to use existing contact from phone book.", 0);
            composer.hintItem.setLayout(512);
            composer.hintItem.setFont(Font.getFont(0, 0, 8));
        }
        if (composer.spacer == null) {
            composer.spacer = new Spacer(10, 10);
            composer.spacer.setLayout(4608);
        }
        if (composer.mobileMode) {
            composer.recipientField = new TextField("To: [mobile no]", "", 256, 3);
        } else {
            composer.recipientField = new TextField("To: [email id]", "", 256, 1);
        }
        if (composer.sendCommand == null) {
            composer.sendCommand = new Command("Send", 8, 1);
        }
        if (composer.mobileMode) {
            if (AppState.mobileHistory.size() > 0 && composer.historyCommand == null) {
                composer.historyCommand = new Command("History", 8, 2);
            }
        } else if (AppState.emailHistory.size() > 0 && composer.historyCommand == null) {
            composer.historyCommand = new Command("History", 8, 2);
        }
        if (DeviceConfig.extraCommands && composer.addContactCommand == null) {
            composer.addContactCommand = new Command("Add Contact", 8, 3);
        }
        if (composer.cancelCommand == null) {
            composer.cancelCommand = new Command("Cancel Message", 7, 4);
        }
        if (composer.doneCommand == null) {
            composer.doneCommand = new Command("Done", 7, 1);
        }
        if (composer.doneCommands == null) {
            composer.doneCommands = new Command[1];
            composer.doneCommands[0] = composer.doneCommand;
        }
        composer.buildPreview(mobile);
        composer.screen.append(composer.recipientField);
        composer.screen.append(composer.hintItem);
        composer.screen.append(composer.previewItem);
        composer.screen.addCommand(composer.sendCommand);
        if (composer.historyCommand != null) {
            composer.screen.addCommand(composer.historyCommand);
        }
        if (DeviceConfig.extraCommands && composer.addContactCommand != null) {
            composer.screen.addCommand(composer.addContactCommand);
        }
        composer.screen.addCommand(composer.cancelCommand);
    }

    public final void show(Displayable returnScreen) {
        this.returnScreen = returnScreen;
        this.app.setScreen(this.screen);
        this.app.getDisplay().setCurrentItem(this.recipientField);
        this.screen.setCommandListener(this);
        this.app.state.map.current = this.screen;
        this.recipientField.setString(AppState.pendingText);
        AppState.pendingText = "";
    }

    public final void commandAction(Command c, Displayable displayable) {
        int index;
        if (this.historyList != null && displayable.equals(this.historyList) && c == List.SELECT_COMMAND) {
            index = ((List) displayable).getSelectedIndex();
            for (int i = 0; i < this.historyItems.length; ++i) {
                if (i != index) continue;
                this.show(this.returnScreen);
                this.recipientField.setString(this.historyItems[i]);
            }
        }
        if (this.contactlist != null && displayable.equals(this.contactlist) && c == List.SELECT_COMMAND && this.Contactnos != null) {
            String selno = "";
            index = ((List) displayable).getSelectedIndex();
            for (int i = 0; i < this.Contactnos.length; ++i) {
                if (i != index) continue;
                selno = this.Contactnos[i][1];
            }
            this.contactlist = null;
            this.show(this.returnScreen);
            this.recipientField.setString(selno);
        }
        if (this.ccancel != null && c == this.ccancel) {
            this.contactlist = null;
            this.show(this.returnScreen);
        }
        if (c == this.cancelCommand) {
            if (this.mobileMode) {
                app.state.map.http.cancelByType((byte) 8);
            } else {
                app.state.map.http.cancelByType((byte) 7);
            }
            app.state.map.search.resultsView.show();
            this.reset();
            return;
        }
        if (c == this.sendCommand) {
            String sender;
            boolean isnotDuplicate = true;
            if (this.mobileMode) {
                boolean validmobile = false;
                sender = this.recipientField.getString().replace('\n', ' ').trim();
                if (sender.length() > 0) {
                    // drop a leading 0 or +91 to get the 10 digit number
                    String mobno = sender;
                    if (mobno.length() == 11) {
                        if (mobno.startsWith("0")) {
                            mobno = mobno.substring(mobno.length() - 10, mobno.length());
                        }
                    } else if (mobno.length() == 13 && mobno.startsWith("+91")) {
                        mobno = mobno.substring(mobno.length() - 10, mobno.length());
                    }
                    sender = mobno;
                }
                if (sender.length() == 10) {
                    if (sender.startsWith("9") && sender.indexOf('p') == -1 && sender.indexOf('w') == -1 && sender.indexOf('*') == -1 && sender.indexOf('+') == -1 && sender.indexOf('#') == -1) {
                        validmobile = true;
                    }
                } else {
                    validmobile = false;
                }
                if (validmobile) {
                    sender = sender.replace('\n', ' ').trim();
                    for (int i = 0; i < AppState.mobileHistory.size(); ++i) {
                        if (!((String) AppState.mobileHistory.elementAt(i)).equalsIgnoreCase(sender)) continue;
                        isnotDuplicate = false;
                    }
                    // the history keeps at most 5 entries
                    if (isnotDuplicate) {
                        if (AppState.mobileHistory.size() == 5) {
                            AppState.mobileHistory.removeElementAt(AppState.mobileHistory.size() - 1);
                            AppState.mobileHistory.addElement(sender);
                        } else {
                            AppState.mobileHistory.addElement(sender);
                        }
                    }
                    try {
                        if (sender.length() > 10) {
                            sender = sender.substring(sender.length() - 10, 10);
                        }
                        if (this.sendingTask != null) {
                            this.sendingTask.stop();
                            this.sendingTask = null;
                        }
                        this.sendingTask = new ProgressGauge("Sending...", 10, 1);
                        Form form = new Form("StreetSmart");
                        this.sendingTask.setLayout(3);
                        new Thread(this.sendingTask).start();
                        form.append(this.sendingTask);
                        if (DeviceConfig.extraCommands) {
                            form.addCommand(new Command("Please wait...", 7, 1));
                        }
                        app.getDisplay().setCurrent(form);
                        app.state.map.http.sendSms(ConfigStore.urlEncode(sender), ConfigStore.urlEncode(signature));
                        return;
                    }
                    catch (Exception exception) {
                        Command cmd = new Command("Ok", 2, 1);
                        Command[] commands = new Command[]{cmd};
                        app.state.map.current = this.screen;
                        app.showAlert("StreetSmart", "Hmm. Something's fishy. Wait a sec, and try again.", this, AlertType.INFO, commands);
                        return;
                    }
                }
                Command cmd = new Command("Ok", 2, 1);
                Command[] commands = new Command[]{cmd};
                app.state.map.current = this.screen;
                app.showAlert("StreetSmart", "Please provide a valid 10 digits mobile no.", this, AlertType.INFO, commands);
                return;
            }
            String newAddr = recipientField.getString().replace('\n', ' ').trim();
            boolean validaddr = true;
            String[] subaddrs = ConfigStore.splitKeepEmpty(newAddr, "@");
            boolean addrcontainsespace = newAddr.indexOf(' ') != -1;
            int stopsingle = newAddr.indexOf('.');
            int lastdotpos = newAddr.lastIndexOf('.');
            char addrchar1 = '\u0000';
            char adddotchar1 = '\u0000';
            char adddotnxtchar1 = '\u0000';
            char adddotprevchar1 = '\u0000';
            if (newAddr.length() != 0) {
                subaddrs = ConfigStore.splitKeepEmpty(newAddr, "@");
                stopsingle = newAddr.indexOf('.');
                lastdotpos = newAddr.lastIndexOf('.');
                // characters around the first and the last dot; left as '\0' where there is none
                if (stopsingle > 0 && stopsingle < newAddr.length() - 1) {
                    addrchar1 = newAddr.charAt(stopsingle + 1);
                    adddotnxtchar1 = newAddr.charAt(stopsingle - 1);
                }
                if (lastdotpos > 0 && lastdotpos < newAddr.length() - 1) {
                    adddotchar1 = newAddr.charAt(lastdotpos + 1);
                    adddotprevchar1 = newAddr.charAt(lastdotpos - 1);
                }
            }
            if (newAddr.length() == 0 || addrcontainsespace || newAddr.indexOf('@') < 1 || subaddrs.length != 2 || newAddr.lastIndexOf('.') < newAddr.indexOf("@") || newAddr.lastIndexOf('.') == newAddr.length() - 1 || newAddr.lastIndexOf('.') == newAddr.indexOf("@") + 1 || newAddr.lastIndexOf('.') == newAddr.indexOf("@") - 1 || newAddr.indexOf('.') == newAddr.indexOf("@") + 1 || newAddr.indexOf('.') == newAddr.indexOf("@") - 1 || stopsingle == lastdotpos - 1 || addrchar1 == '.' || addrchar1 == '\u0000' || adddotchar1 == '.' || adddotchar1 == '\u0000' || adddotnxtchar1 == '.' || adddotnxtchar1 == '\u0000' || adddotprevchar1 == '.' || adddotprevchar1 == '\u0000') {
                validaddr = false;
            }
            if (!validaddr) {
                Command cmd = new Command("Ok", 2, 1);
                Command[] commands = new Command[]{cmd};
                app.state.map.current = this.screen;
                app.showAlert("StreetSmart", "Please provide a valid email-id.", this, AlertType.INFO, commands);
                return;
            }
            String address = ConfigStore.urlEncode(newAddr);
            if (address.length() <= 0) {
                Command cmd = new Command("Ok", 2, 1);
                Command[] commands = new Command[]{cmd};
                app.state.map.current = this.screen;
                app.showAlert("StreetSmart", "Please provide a valid email-id.", this, AlertType.INFO, commands);
                return;
            }
            String subject = "ValdeDex : " + this.details.title;
            String message = this.signature;
            subject = ConfigStore.urlEncode(subject);
            message = ConfigStore.urlEncode(message);
            for (int i = 0; i < AppState.emailHistory.size(); ++i) {
                if (!((String) AppState.emailHistory.elementAt(i)).equalsIgnoreCase(newAddr)) continue;
                isnotDuplicate = false;
            }
            if (newAddr.length() <= 0) return;
            if (message.length() <= 0) return;
            // the history keeps at most 5 entries
            if (isnotDuplicate) {
                if (AppState.emailHistory.size() == 5) {
                    AppState.emailHistory.removeElementAt(AppState.emailHistory.size() - 1);
                }
                AppState.emailHistory.addElement(newAddr);
            }
            if (this.sendingTask != null) {
                this.sendingTask.stop();
                this.sendingTask = null;
            }
            this.sendingTask = new ProgressGauge("Sending...", 10, 1);
            Form form = new Form("StreetSmart");
            this.sendingTask.setLayout(3);
            new Thread(this.sendingTask).start();
            form.append(this.sendingTask);
            if (DeviceConfig.extraCommands) {
                form.addCommand(new Command("Please wait...", 7, 1));
            }
            app.getDisplay().setCurrent(form);
            app.state.map.http.sendEmail(address, subject, message);
            return;
        }
        if (c == this.historyCommand) {
            this.showHistory();
            return;
        }
        if (c == this.backCommand) {
            this.show(this.returnScreen);
            return;
        }
        if (this.addContactCommand != null && c == this.addContactCommand) {
            this.Contactnos = MessageComposer.loadContacts(this.mobileMode ? "TEL" : "EMAIL");
            if (this.Contactnos == null || this.Contactnos.length <= 0) {
                Command cmd = new Command("Ok", 2, 1);
                Command[] commands = new Command[]{cmd};
                app.state.map.current = this.screen;
                app.showAlert("StreetSmart", this.mobileMode ? "Opps! telephone no. is not available." : "Opps! email is not available.", this, AlertType.INFO, commands);
                return;
            }
            this.showContacts(this.Contactnos);
        }
    }

    private void showContacts(String[][] Contacts) {
        this.contactlist = new List("Select a contact", 3);
        for (int i = 0; i < Contacts.length; ++i) {
            this.contactlist.append(Contacts[i][0], null);
        }
        this.contactlist.setSelectedIndex(0, true);
        this.ccancel = new Command("Cancel", 7, 1);
        this.contactlist.addCommand(this.ccancel);
        this.contactlist.setCommandListener(this);
        this.app.setScreen(this.contactlist);
        this.app.state.map.current = this.contactlist;
    }

    private void showHistory() {
        AppState.pendingText = this.recipientField.getString().replace('\n', ' ').trim();
        if (this.mobileMode) {
            if (this.historyItems == null) {
                this.historyItems = new String[AppState.mobileHistory.size()];
            }
            for (int i = 0; i < this.historyItems.length; ++i) {
                this.historyItems[i] = (String) AppState.mobileHistory.elementAt(i);
            }
        } else {
            if (this.historyItems == null) {
                this.historyItems = new String[AppState.emailHistory.size()];
            }
            for (int i = 0; i < this.historyItems.length; ++i) {
                this.historyItems[i] = (String) AppState.emailHistory.elementAt(i);
            }
        }
        if (this.historyList == null) {
            if (this.backCommand == null) {
                this.backCommand = new Command("Back", 2, 2);
            }
            this.historyList = new List("History", 3, this.historyItems, null);
            this.historyList.addCommand(this.backCommand);
            this.historyList.setCommandListener(this);
        }
        this.app.setScreen(this.historyList);
        this.historyList.setCommandListener(this);
    }

    private void buildPreview(boolean ismobile) {
        if (this.previewItem != null) {
            this.previewItem = null;
        }
        if (ismobile) {
            this.signature = "valdedex: " + this.details.title;
            this.signature = new StringBuffer(String.valueOf(this.signature)).append(", ").append(this.details.street).toString();
            this.signature = new StringBuffer(String.valueOf(this.signature)).append(", ").append(this.details.town).toString();
            this.signature = new StringBuffer(String.valueOf(this.signature)).append(", ").append(this.details.region).toString();
            this.signature = new StringBuffer(String.valueOf(this.signature)).append(" - ").append(this.details.postcode).toString();
            if (this.details.phone.length() > 0) {
                this.signature = new StringBuffer(String.valueOf(this.signature)).append(". ").append(this.details.phone).toString();
            } else {
                this.signature = new StringBuffer(String.valueOf(this.signature)).append(". ").toString();
            }
        } else {
            this.signature = this.details.title;
            this.signature = new StringBuffer(String.valueOf(this.signature)).append(", \r\n").append(this.details.street).toString();
            this.signature = new StringBuffer(String.valueOf(this.signature)).append(",\r\n").append(this.details.town).toString();
            this.signature = new StringBuffer(String.valueOf(this.signature)).append(", \r\n").append(this.details.region).toString();
            this.signature = new StringBuffer(String.valueOf(this.signature)).append(" - ").append(this.details.postcode).toString();
            if (this.details.phone.length() > 0) {
                this.signature = new StringBuffer(String.valueOf(this.signature)).append(".\r\n").append(this.details.phone).toString();
            } else {
                this.signature = new StringBuffer(String.valueOf(this.signature)).append(".\r\n").toString();
            }
        }
        String previewstr = "valdedex: " + this.details.title + ", ";
        previewstr = new StringBuffer(String.valueOf(previewstr)).append(this.details.street).append(", ").toString();
        previewstr = new StringBuffer(String.valueOf(previewstr)).append(this.details.town).append(", ").toString();
        previewstr = new StringBuffer(String.valueOf(previewstr)).append(this.details.region).append(" - ").toString();
        previewstr = new StringBuffer(String.valueOf(previewstr)).append(this.details.postcode).append(". ").toString();
        if (this.details.phone.length() > 0) {
            previewstr = new StringBuffer(String.valueOf(previewstr)).append(this.details.phone).toString();
        }
        if (!(this.details.landlines == null || this.details.landlines.size() <= 0)) {
            for (int i = 0; i < this.details.landlines.size(); ++i) {
                if (i == 0 && this.details.phone.length() <= 0) {
                    this.signature = new StringBuffer(String.valueOf(this.signature)).append(this.details.stdCode).toString();
                    this.signature = new StringBuffer(String.valueOf(this.signature)).append(this.details.landlines.elementAt(i)).toString();
                    previewstr = new StringBuffer(String.valueOf(previewstr)).append(this.details.stdCode).toString();
                    previewstr = new StringBuffer(String.valueOf(previewstr)).append(this.details.landlines.elementAt(i)).toString();
                    continue;
                }
                if (ismobile) {
                    this.signature = new StringBuffer(String.valueOf(this.signature)).append(", ").append(this.details.stdCode).toString();
                    this.signature = new StringBuffer(String.valueOf(this.signature)).append(this.details.landlines.elementAt(i)).toString();
                } else {
                    this.signature = new StringBuffer(String.valueOf(this.signature)).append(", \n").append(this.details.stdCode).toString();
                    this.signature = new StringBuffer(String.valueOf(this.signature)).append(this.details.landlines.elementAt(i)).toString();
                }
                previewstr = new StringBuffer(String.valueOf(previewstr)).append(", ").append(this.details.stdCode).toString();
                previewstr = new StringBuffer(String.valueOf(previewstr)).append(this.details.landlines.elementAt(i)).toString();
            }
        }
        if (!(this.details.mobiles == null || this.details.mobiles.size() <= 0)) {
            for (int i = 0; i < this.details.mobiles.size(); ++i) {
                if (i == 0 && this.details.landlines != null && this.details.landlines.size() > 0) {
                    if (ismobile) {
                        this.signature = new StringBuffer(String.valueOf(this.signature)).append(", ").append(this.details.mobiles.elementAt(i)).toString();
                    } else {
                        this.signature = new StringBuffer(String.valueOf(this.signature)).append(", \n").append(this.details.mobiles.elementAt(i)).toString();
                    }
                } else if (ismobile) {
                    this.signature = new StringBuffer(String.valueOf(this.signature)).append(", ").append(this.details.mobiles.elementAt(i)).toString();
                } else {
                    this.signature = new StringBuffer(String.valueOf(this.signature)).append(", \n").append(this.details.mobiles.elementAt(i)).toString();
                }
                previewstr = new StringBuffer(String.valueOf(previewstr)).append(", ").append(this.details.mobiles.elementAt(i)).toString();
            }
        }
        if (!ismobile) {
            if (this.details.email != null && this.details.email.length() > 0) {
                this.signature = new StringBuffer(String.valueOf(this.signature)).append(",\r\n").append(this.details.email).toString();
                previewstr = new StringBuffer(String.valueOf(previewstr)).append(", ").append(this.details.email).toString();
            }
            if (this.details.url != null && this.details.url.length() > 0) {
                this.signature = new StringBuffer(String.valueOf(this.signature)).append(", \r\n").append(this.details.url).toString();
                previewstr = new StringBuffer(String.valueOf(previewstr)).append(", \n").append(this.details.url).toString();
            }
        }
        this.previewItem = new StringItem("", previewstr, 0);
        this.previewItem.setLayout(256);
        this.previewItem.setFont(Font.getFont(0, 1, 8));
    }

    private static String[][] loadContacts(String Type) {
        String[][] Contactnos = null;
        String name = "";
        String mobnum = "";
        PIM pim = PIM.getInstance();
        try {
            String[] lists = pim.listPIMLists(1);
            for (int j = 0; j < lists.length; ++j) {
                PIMList addressBook = null;
                try {
                    addressBook = pim.openPIMList(1, 3, lists[j]);
                }
                catch (Exception exception) {
                }
                Enumeration items = null;
                try {
                    items = addressBook.items();
                }
                catch (Exception exception) {
                }
                int toat = 0;
                while (items.hasMoreElements()) {
                    items.nextElement();
                    ++toat;
                }
                String[][] nms = new String[toat][2];
                int ind = 0;
                items = null;
                try {
                    items = addressBook.items();
                }
                catch (Exception exception) {
                }
                while (items.hasMoreElements()) {
                    Contact contact = (Contact) items.nextElement();
                    name = "";
                    mobnum = "";
                    try {
                        if (addressBook.isSupportedField(106)) {
                            addressBook.stringArraySize(106);
                            String[] ns = contact.getStringArray(106, 0);
                            for (int i = 0; i < ns.length; ++i) {
                                if (ns[i] == null) continue;
                                name = name + ns[i] + " ";
                            }
                            System.out.println("Contact name: " + name);
                        }
                    }
                    catch (Exception eglb) {
                        eglb.printStackTrace();
                    }
                    try {
                        if (Type.equals("TEL")) {
                            if (addressBook.isSupportedField(115)) {
                                int ncount = contact.countValues(115);
                                if (ncount > 0) {
                                    mobnum = contact.getString(115, 0);
                                }
                            }
                        } else if (Type.equals("EMAIL") && addressBook.isSupportedField(103)) {
                            int ncount = contact.countValues(103);
                            if (ncount > 0) {
                                mobnum = contact.getString(103, 0);
                            }
                        }
                        if (!mobnum.equals("")) {
                            System.out.println("contact No  :" + mobnum);
                        }
                    }
                    catch (Exception eglb) {
                        eglb.printStackTrace();
                    }
                    if (name.trim().equals("") || mobnum.trim().equals("")) continue;
                    String[] namenumob = new String[]{"", ""};
                    namenumob[0] = name;
                    namenumob[1] = mobnum;
                    nms[ind] = namenumob;
                    ++ind;
                }
                try {
                    addressBook.close();
                }
                catch (Exception exception) {
                }
                if (nms.length <= 0 || ind <= 0) continue;
                Contactnos = new String[ind][2];
                for (int k = 0; k < ind; ++k) {
                    Contactnos[k] = nms[k];
                }
            }
            return Contactnos;
        }
        catch (Exception eglb) {
            return Contactnos;
        }
    }

    public final void onCommand(String string, String details, AlertController alert) {
        alert.setCurrent(screen);
    }
}
