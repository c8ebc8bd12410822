package org.valdedex.src;

import java.util.Enumeration;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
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
    private Command contactsCancelCommand = null;
    private List contactlist = null;
    private String[][] contactNumbers = null;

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
            composer.hintItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            composer.hintItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }
        if (composer.spacer == null) {
            composer.spacer = new Spacer(10, 10);
            composer.spacer.setLayout(Item.LAYOUT_VSHRINK | Item.LAYOUT_NEWLINE_AFTER);
        }
        if (composer.mobileMode) {
            composer.recipientField = new TextField("To: [mobile no]", "", 256, TextField.PHONENUMBER);
        } else {
            composer.recipientField = new TextField("To: [email id]", "", 256, TextField.EMAILADDR);
        }
        if (composer.sendCommand == null) {
            composer.sendCommand = new Command("Send", Command.ITEM, 1);
        }
        if (composer.mobileMode) {
            if (AppState.mobileHistory.size() > 0 && composer.historyCommand == null) {
                composer.historyCommand = new Command("History", Command.ITEM, 2);
            }
        } else if (AppState.emailHistory.size() > 0 && composer.historyCommand == null) {
            composer.historyCommand = new Command("History", Command.ITEM, 2);
        }
        if (DeviceConfig.extraCommands && composer.addContactCommand == null) {
            composer.addContactCommand = new Command("Add Contact", Command.ITEM, 3);
        }
        if (composer.cancelCommand == null) {
            composer.cancelCommand = new Command("Cancel Message", Command.EXIT, 4);
        }
        if (composer.doneCommand == null) {
            composer.doneCommand = new Command("Done", Command.EXIT, 1);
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
        if (this.contactlist != null && displayable.equals(this.contactlist) && c == List.SELECT_COMMAND && this.contactNumbers != null) {
            String selected = "";
            index = ((List) displayable).getSelectedIndex();
            for (int i = 0; i < this.contactNumbers.length; ++i) {
                if (i != index) continue;
                selected = this.contactNumbers[i][1];
            }
            this.contactlist = null;
            this.show(this.returnScreen);
            this.recipientField.setString(selected);
        }
        if (this.contactsCancelCommand != null && c == this.contactsCancelCommand) {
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
            String recipient;
            boolean isNew = true;
            if (this.mobileMode) {
                boolean validMobile = false;
                recipient = this.recipientField.getString().replace('\n', ' ').trim();
                if (recipient.length() > 0) {
                    // drop a leading 0 or +91 to get the 10 digit number
                    String mobno = recipient;
                    if (mobno.length() == 11) {
                        if (mobno.startsWith("0")) {
                            mobno = mobno.substring(mobno.length() - 10, mobno.length());
                        }
                    } else if (mobno.length() == 13 && mobno.startsWith("+91")) {
                        mobno = mobno.substring(mobno.length() - 10, mobno.length());
                    }
                    recipient = mobno;
                }
                if (recipient.length() == 10) {
                    if (recipient.startsWith("9") && recipient.indexOf('p') == -1 && recipient.indexOf('w') == -1 && recipient.indexOf('*') == -1 && recipient.indexOf('+') == -1 && recipient.indexOf('#') == -1) {
                        validMobile = true;
                    }
                } else {
                    validMobile = false;
                }
                if (validMobile) {
                    recipient = recipient.replace('\n', ' ').trim();
                    for (int i = 0; i < AppState.mobileHistory.size(); ++i) {
                        if (!((String) AppState.mobileHistory.elementAt(i)).equalsIgnoreCase(recipient)) continue;
                        isNew = false;
                    }
                    // the history keeps at most 5 entries
                    if (isNew) {
                        if (AppState.mobileHistory.size() == 5) {
                            AppState.mobileHistory.removeElementAt(AppState.mobileHistory.size() - 1);
                            AppState.mobileHistory.addElement(recipient);
                        } else {
                            AppState.mobileHistory.addElement(recipient);
                        }
                    }
                    try {
                        if (recipient.length() > 10) {
                            recipient = recipient.substring(recipient.length() - 10, 10);
                        }
                        if (this.sendingTask != null) {
                            this.sendingTask.stop();
                            this.sendingTask = null;
                        }
                        this.sendingTask = new ProgressGauge("Sending...", 10, 1);
                        Form form = new Form("StreetSmart");
                        this.sendingTask.setLayout(Item.LAYOUT_CENTER);
                        new Thread(this.sendingTask).start();
                        form.append(this.sendingTask);
                        if (DeviceConfig.extraCommands) {
                            form.addCommand(new Command("Please wait...", Command.EXIT, 1));
                        }
                        app.getDisplay().setCurrent(form);
                        app.state.map.http.sendSms(ConfigStore.urlEncode(recipient), ConfigStore.urlEncode(signature));
                        return;
                    }
                    catch (Exception exception) {
                        Command cmd = new Command("Ok", Command.BACK, 1);
                        Command[] commands = new Command[]{cmd};
                        app.state.map.current = this.screen;
                        app.showAlert("StreetSmart", "Hmm. Something's fishy. Wait a sec, and try again.", this, AlertType.INFO, commands);
                        return;
                    }
                }
                Command cmd = new Command("Ok", Command.BACK, 1);
                Command[] commands = new Command[]{cmd};
                app.state.map.current = this.screen;
                app.showAlert("StreetSmart", "Please provide a valid 10 digits mobile no.", this, AlertType.INFO, commands);
                return;
            }
            String newAddr = recipientField.getString().replace('\n', ' ').trim();
            boolean validAddress = true;
            String[] parts = ConfigStore.splitKeepEmpty(newAddr, "@");
            boolean hasSpace = newAddr.indexOf(' ') != -1;
            int firstDot = newAddr.indexOf('.');
            int lastDot = newAddr.lastIndexOf('.');
            char afterFirstDot = '\u0000';
            char afterLastDot = '\u0000';
            char beforeFirstDot = '\u0000';
            char beforeLastDot = '\u0000';
            if (newAddr.length() != 0) {
                parts = ConfigStore.splitKeepEmpty(newAddr, "@");
                firstDot = newAddr.indexOf('.');
                lastDot = newAddr.lastIndexOf('.');
                // characters around the first and the last dot; left as '\0' where there is none
                if (firstDot > 0 && firstDot < newAddr.length() - 1) {
                    afterFirstDot = newAddr.charAt(firstDot + 1);
                    beforeFirstDot = newAddr.charAt(firstDot - 1);
                }
                if (lastDot > 0 && lastDot < newAddr.length() - 1) {
                    afterLastDot = newAddr.charAt(lastDot + 1);
                    beforeLastDot = newAddr.charAt(lastDot - 1);
                }
            }
            if (newAddr.length() == 0 || hasSpace || newAddr.indexOf('@') < 1 || parts.length != 2 || newAddr.lastIndexOf('.') < newAddr.indexOf("@") || newAddr.lastIndexOf('.') == newAddr.length() - 1 || newAddr.lastIndexOf('.') == newAddr.indexOf("@") + 1 || newAddr.lastIndexOf('.') == newAddr.indexOf("@") - 1 || newAddr.indexOf('.') == newAddr.indexOf("@") + 1 || newAddr.indexOf('.') == newAddr.indexOf("@") - 1 || firstDot == lastDot - 1 || afterFirstDot == '.' || afterFirstDot == '\u0000' || afterLastDot == '.' || afterLastDot == '\u0000' || beforeFirstDot == '.' || beforeFirstDot == '\u0000' || beforeLastDot == '.' || beforeLastDot == '\u0000') {
                validAddress = false;
            }
            if (!validAddress) {
                Command cmd = new Command("Ok", Command.BACK, 1);
                Command[] commands = new Command[]{cmd};
                app.state.map.current = this.screen;
                app.showAlert("StreetSmart", "Please provide a valid email-id.", this, AlertType.INFO, commands);
                return;
            }
            String address = ConfigStore.urlEncode(newAddr);
            if (address.length() <= 0) {
                Command cmd = new Command("Ok", Command.BACK, 1);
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
                isNew = false;
            }
            if (newAddr.length() <= 0) return;
            if (message.length() <= 0) return;
            // the history keeps at most 5 entries
            if (isNew) {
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
            this.sendingTask.setLayout(Item.LAYOUT_CENTER);
            new Thread(this.sendingTask).start();
            form.append(this.sendingTask);
            if (DeviceConfig.extraCommands) {
                form.addCommand(new Command("Please wait...", Command.EXIT, 1));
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
            this.contactNumbers = MessageComposer.loadContacts(this.mobileMode ? "TEL" : "EMAIL");
            if (this.contactNumbers == null || this.contactNumbers.length <= 0) {
                Command cmd = new Command("Ok", Command.BACK, 1);
                Command[] commands = new Command[]{cmd};
                app.state.map.current = this.screen;
                app.showAlert("StreetSmart", this.mobileMode ? "Opps! telephone no. is not available." : "Opps! email is not available.", this, AlertType.INFO, commands);
                return;
            }
            this.showContacts(this.contactNumbers);
        }
    }

    private void showContacts(String[][] contacts) {
        this.contactlist = new List("Select a contact", 3);
        for (int i = 0; i < contacts.length; ++i) {
            this.contactlist.append(contacts[i][0], null);
        }
        this.contactlist.setSelectedIndex(0, true);
        this.contactsCancelCommand = new Command("Cancel", Command.EXIT, 1);
        this.contactlist.addCommand(this.contactsCancelCommand);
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
                this.backCommand = new Command("Back", Command.BACK, 2);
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
        this.previewItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        this.previewItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    }

    private static String[][] loadContacts(String type) {
        String[][] contactNumbers = null;
        String name = "";
        String number = "";
        PIM pim = PIM.getInstance();
        try {
            String[] lists = pim.listPIMLists(PIM.CONTACT_LIST);
            for (int j = 0; j < lists.length; ++j) {
                PIMList addressBook = null;
                try {
                    addressBook = pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, lists[j]);
                }
                catch (Exception exception) {
                }
                Enumeration items = null;
                try {
                    items = addressBook.items();
                }
                catch (Exception exception) {
                }
                int total = 0;
                while (items.hasMoreElements()) {
                    items.nextElement();
                    ++total;
                }
                String[][] found = new String[total][2];
                int count = 0;
                items = null;
                try {
                    items = addressBook.items();
                }
                catch (Exception exception) {
                }
                while (items.hasMoreElements()) {
                    Contact contact = (Contact) items.nextElement();
                    name = "";
                    number = "";
                    try {
                        if (addressBook.isSupportedField(Contact.NAME)) {
                            addressBook.stringArraySize(Contact.NAME);
                            String[] nameParts = contact.getStringArray(Contact.NAME, 0);
                            for (int i = 0; i < nameParts.length; ++i) {
                                if (nameParts[i] == null) continue;
                                name = name + nameParts[i] + " ";
                            }
                            System.out.println("Contact name: " + name);
                        }
                    }
                    catch (Exception eglb) {
                        eglb.printStackTrace();
                    }
                    try {
                        if (type.equals("TEL")) {
                            if (addressBook.isSupportedField(Contact.TEL)) {
                                int ncount = contact.countValues(Contact.TEL);
                                if (ncount > 0) {
                                    number = contact.getString(Contact.TEL, 0);
                                }
                            }
                        } else if (type.equals("EMAIL") && addressBook.isSupportedField(Contact.EMAIL)) {
                            int ncount = contact.countValues(Contact.EMAIL);
                            if (ncount > 0) {
                                number = contact.getString(Contact.EMAIL, 0);
                            }
                        }
                        if (!number.equals("")) {
                            System.out.println("contact No  :" + number);
                        }
                    }
                    catch (Exception eglb) {
                        eglb.printStackTrace();
                    }
                    if (name.trim().equals("") || number.trim().equals("")) continue;
                    String[] entry = new String[]{"", ""};
                    entry[0] = name;
                    entry[1] = number;
                    found[count] = entry;
                    ++count;
                }
                try {
                    addressBook.close();
                }
                catch (Exception exception) {
                }
                if (found.length <= 0 || count <= 0) continue;
                contactNumbers = new String[count][2];
                for (int k = 0; k < count; ++k) {
                    contactNumbers[k] = found[k];
                }
            }
            return contactNumbers;
        }
        catch (Exception eglb) {
            return contactNumbers;
        }
    }

    public final void onCommand(String string, String details, AlertController alert) {
        alert.setCurrent(screen);
    }
}
