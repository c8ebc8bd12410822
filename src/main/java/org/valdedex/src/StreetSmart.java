package org.valdedex.src;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. It answers the terms dialog through onAnswer and keeps a queue of pending
 * alerts in alertQueue, where the element at index 0 is the alert currently on screen.
 */
public final class StreetSmart extends MIDlet implements ByteCallback {

	public Vector alertQueue;

	private Display display;

	private ConfigStore controller = null;

	public MyLocationController state = null;

	StreetSmart self = this;

	/**
	 * While an alert's answer runs, the screen last asked of the display (the answered alert at
	 * first); null otherwise. MicroEmulator hides a screen it is asked to show twice in a row (the
	 * hideNotify it queues for the screen current at the second ask runs after that ask's
	 * showNotify), and a hidden Form ends the event thread on its next key, so ask skips a repeat.
	 */
	Displayable asked;

	final void ask(Displayable d) {
		if (d != this.asked) {
			this.display.setCurrent(d);
		}
		if (this.asked != null) {
			this.asked = d;
		}
	}

	public final void startApp() {

		// startApp runs again when the MIDlet resumes after pauseApp. A non-null display means
		// setup already ran, so returning here keeps the config, the map and the alert queue from
		// being rebuilt.
		if (this.display != null) {
			return;
		}
		self = this;
		this.display = Display.getDisplay(this);
		// AppState must be initialised before ConfigStore and MyLocationController are built, and
		// initConfig runs before the showTerms test below. If initConfig fails, startup continues
		// with whatever AppState already holds.
		AppState.init();
		this.controller = new ConfigStore(this);
		this.state = new MyLocationController(self);
		// Used as a FIFO queue through Vector calls: showAlert appends at the end and
		// showNextAlert removes index 0.
		this.alertQueue = new Stack();
		controller.trimRecordStores();

		try {
			this.controller.initConfig();
		} catch (Exception e) {
		}
		try {
			// When the terms are pending, the map is not set up here. onAnswer does that once the
			// user answers.
			if (AppState.showTerms) {
				String notice = String.valueOf(13) + String.valueOf(10);
				String terms = "TERMS & CONDITIONS\r\n\r\n";
				terms += "Urbanfinder StreetSmart\r\n";
				terms += "www.urbanfinder.example\r\n\r\n";
				terms += "We thank you for trying our mobile client, the mobile software application (\"Urbanfinder StreetSmart\"). "
						+ "This page contains the terms and conditions (the \"T&C\") for Urbanfinder StreetSmart. In order to use Urbanfinder StreetSmart, "
						+ "including any third party software that may be made available to you in conjunction with the Urbanfinder StreetSmart and/or "
						+ "the related service, (collectively referred to below as \"Urbanfinder Software Services\") you agree to be bound by these T&C, "
						+ "either on behalf of yourself or on behalf of your employer or other entity. If you are agreeing to be bound by these T&C on "
						+ "behalf of your employer or other entity, you represent and warrant that you have full legal authority to bind your employer "
						+ "or such entity to these T&C. If you don't have the legal authority to bind, please select 'I DISAGREE' when asked whether you "
						+ "agree to these T&C, and do not proceed with use of the Urbanfinder StreetSmart and Urbanfinder Software Services.\r\n\r\n";
				terms += "ADDITIONAL TERMS\r\n\r\n";
				terms += "Urbanfinder StreetSmart is designed to be used in conjunction with Urbanfinder Software Services. Accordingly, you agree and "
						+ "acknowledge that your use of Urbanfinder StreetSmart is also subject to the general Urbanfinder terms of service"
						+ " (which can be viewed at http://www.urbanfinder.example/termsofuse) and Urbanfinder's overall privacy policy "
						+ "(http://www.urbanfinder.example/privacy), as well as specific privacy policies that may be applicable from tie to time. "
						+ "To the extent that there is any inconsistency or conflict between such additional terms and these T&C, the provisions "
						+ "of these T&C take precedence.\r\n\r\n";
				terms += "NETWORK CHARGES\r\n\r\n";
				terms += "Urbanfinder does not charge anything for downloading or using the Urbanfinder StreetSmart, but depending on your plan"
						+ " and your carrier, operator or provider, your carrier, operator or other provider may charge you for downloading and "
						+ "using Urbanfinder StreetSmart and Urbanfinder Software Services or for use of your mobile phone when you access information "
						+ "or other services through Urbanfinder StreetSmart.\r\n\r\n";
				terms += "NON-COMMERCIAL USE ONLY\r\n\r\n";
				terms += "Urbanfinder StreetSmart is made available to you for your non-commercial use only. This means that you may use it for "
						+ "your personal use only: you may use it at work or at home or at any other place, to search for anything you want, "
						+ "subject to the terms set out in these T&C. You need to obtain Urbanfinder's prior permission, which you can do by "
						+ "contacting StreetSmart@urbanfinder.example, if you want to sell Urbanfinder StreetSmart or any information, services, or software associated with or derived from it, or if you "
						+ "want to modify, copy, license, or create derivative works from Urbanfinder StreetSmart.\r\n\r\n";
				terms += "Unless you have our prior written consent, you agree not to modify, adapt, translate, prepare derivative works from, decompile, "
						+ "reverse engineer, disassemble or otherwise attempt to derive source code from Urbanfinder StreetSmart.\r\n\r\n";
				terms += "Furthermore, you may not use Urbanfinder StreetSmart in any manner that could damage, disable, overburden, or impair Urbanfinder's "
						+ "services, nor may you use Urbanfinder StreetSmart in any manner that could interfere with any other party's use and enjoyment of Urbanfinder's services.\r\n\r\n";
				terms += "INTELLECTUAL PROPERTY\r\n\r\n";
				terms += "As between you and Urbanfinder, you agree and acknowledge that Urbanfinder owns all rights, title and interest in and to Urbanfinder "
						+ "StreetSmart, including without limitation all associated Intellectual Property Rights. \"Intellectual Property Rights\" "
						+ "means any and all rights existing from time to time under patent law, copyright law, trade secret law, trademark law, "
						+ "unfair competition law, and any and all other proprietary rights, and any and all applications, renewals, extensions and "
						+ "restorations thereof, now or hereafter in force and effect worldwide. You agree to not remove, obscure, or alter Urbanfinder's "
						+ "or any third party's copyright notice, trademarks, or other proprietary rights notices affixed to or contained within "
						+ "or accessed in conjunction with or through the Urbanfinder StreetSmart.\r\n\r\n";
				terms += "WARRANTY DISCLAIMER\r\n\r\n";
				terms += "Any use of the Urbanfinder StreetSmart and any use of the content or information accessed or available from the Urbanfinder StreetSmart "
						+ "shall be at your sole risk. Urbanfinder and any third party who makes its software available in conjunction with or through "
						+ "Urbanfinder StreetSmart disclaim any responsibility for any harm resulting from your use of Urbanfinder StreetSmart and/or any "
						+ "third party software accessed in conjunction with or through Urbanfinder StreetSmart.\r\n\r\n";
				terms += "Urbanfinder StreetSmart is provided \"AS IS\", with no warranties whatsoever. Urbanfinder and such third parties expressly disclaim "
						+ "to the fullest extent permitted by law all express, implied, and statutory warranties, including, without limitation, the "
						+ "warranties of merchantability, fitness for a particular purpose, and non-infringement of proprietary rights. Urbanfinder and any "
						+ "such third parties disclaim any warranties regarding the security, reliability, timeliness, completeness, legality, legitimacy, "
						+ "validity, operability and performance of Urbanfinder StreetSmart and Urbanfinder Software Services and such third party software.\r\n\r\n";
				terms += "Urbanfinder and such third parties do not warrant that any defects or errors will be corrected; or that the content or information "
						+ "available from use of the Urbanfinder StreetSmart or Urbanfinder Software Services is error-free, free of viruses or other harmful components. "
						+ "Urbanfinder disclaims any and all warranties to the fullest extent permissible by law, including any warranties for any content, information, "
						+ "goods or services obtained through, advertised or received through any links or messages provided by or through the Urbanfinder StreetSmart "
						+ "and Urbanfinder Software Services. You understand and agree that your download and/or use of the Urbanfinder StreetSmart and Urbanfinder Software "
						+ "Services is solely at your own risk and discretion and that you will be solely responsible for any damages to your computer or mobile "
						+ "device system or loss of data that results from the download or use of the Urbanfinder StreetSmart and Urbanfinder Software Services. "
						+ "Some states or other jurisdictions do not allow the exclusion of implied warranties, so the above exclusions may not apply to you. "
						+ "You may also have other rights that vary from state to state and jurisdiction to jurisdiction.\r\n\r\n";
				terms += "LIMITATION OF LIABILITY\r\n\r\n";
				terms += "Under no circumstances shall Urbanfinder or any third party who make their software available in conjunction with or through the "
						+ "Urbanfinder StreetSmart be liable to any user on account of that user's use or misuse of Urbanfinder StreetSmart. Such limitation of liability "
						+ "shall apply to prevent recovery of direct, indirect, incidental, consequential, special, exemplary, and punitive damages whether such "
						+ "claim is based on warranty, contract, tort (including negligence), or otherwise, (even if Urbanfinder and/or a third party software provider have "
						+ "been advised of the possibility of such damages). Such limitation of liability shall apply whether the damages arise from use or misuse of and "
						+ "reliance on Urbanfinder StreetSmart or on products or services made available in conjunction with or through Urbanfinder StreetSmart from inability "
						+ "to use Urbanfinder StreetSmart or products or services made available in conjunction with or through the Urbanfinder StreetSmart, or from the interruption, "
						+ "suspension, or termination of Urbanfinder StreetSmart or products or services made available in conjunction with or through Urbanfinder StreetSmart "
						+ "(including such damages incurred by third parties). Such limitation shall apply notwithstanding a failure of essential purpose of any limited remedy "
						+ "and to the fullest extent permitted by law.\r\n\r\n";
				terms += "Some states or other jurisdictions do not allow the exclusion or limitation of liability for incidental or consequential damages, so the above "
						+ "limitations and exclusions may not apply to you.\r\n\r\n";
				terms += "INDEMNITY\r\n\r\n";
				terms += "You shall indemnify, defend and hold us harmless, and all our officers, directors, owners, agents, employees, content providers, partners, "
						+ "suppliers, affiliates, licensors and licensees (collectively, the \"Indemnified Parties\") from and against any and all losses, damages, "
						+ "liabilities, and claims and all fees, costs, expenses, of any kind related thereto (including, without limitation, reasonable attorneys' "
						+ "fees) incurred by the Indemnified Parties in connection with any claim arising out of, based upon or resulting from your use of the Urbanfinder "
						+ "StreetSmart and the Urbanfinder Software Services. We reserve the right, at our own expense, to assume the exclusive defense and control of any "
						+ "matter otherwise subject to indemnification by you and you shall not in any event settle any matter without our prior written consent.\r\n\r\n";
				terms += "GOVERNING LAW AND JURISDICTION\r\n\r\n";
				terms += "The T&C and any action related hereto shall be governed by the laws of India without reference to the conflict of laws provisions thereof. "
						+ "We and you hereby agree on behalf of yourselves and any person claiming by or through you that the sole and exclusive jurisdiction and venue"
						+ " for any dispute arising from or relating to the T&C or the subject matter hereof shall be adjudicated at an appropriate court located in "
						+ "Bangalore in the State of Karnataka, India.\r\n\r\n";
				terms += "MISCELLANEOUS PROVISIONS\r\n\r\n";
				terms += "If one or more of the provisions contained under the T&C is held invalid, illegal or unenforceable in any respect by any court of competent "
						+ "jurisdiction, such holding will not impair the validity, legality, or enforceability of the remaining provisions under the T&C.\r\n\r\n";
				terms += "These T&C constitute the entire agreement between you and Urbanfinder with respect to the subject matter hereof and supersedes and replaces all "
						+ "prior or contemporaneous understandings or agreements, written or oral, regarding such subject matter. Any waiver of any provision of these T&C "
						+ "will be effective only if in writing and signed by Urbanfinder.\r\n\r\n";
				terms += "PRIVACY POLICY\r\n\r\n";
				terms += "Your use of the Urbanfinder StreetSmart and Urbanfinder Software Services is subject to our Privacy Policy located at http://www.urbanfinder.example/privacy\r\n\r\n";
				terms += "SUGGESTIONS / COMMENTS / CUSTOMER SERVICE\r\n\r\n";
				terms += "If you have questions or comments regarding the T&C or any suggestions or comments on Urbanfinder StreetSmart or ideas on how to improve it, please email StreetSmart@urbanfinder.example. "
						+ "Please note that by doing so, you also grant Urbanfinder and third parties permission to use and incorporate your ideas or comments into Urbanfinder StreetSmart (or third party software) "
						+ "without further notice or compensation.\r\n\r\n";
				terms += "Date : 14th Oct 2008";
				DialogController dlg;
				dlg = new DialogController();
				dlg.show(terms, self.controller.app, self.controller.app);
			} else {
				// Without the terms dialog, the map is set up before the splash thread starts, so
				// the splash can rely on state.map.
				this.state.initMap();
				try {
					SplashThread s = new SplashThread(this);
					s.start();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void pauseApp() {
	}

	/**
	 * App-initiated exit. exiting is set before destroyApp, and any failure is printed, so the
	 * caller never receives an exception.
	 */
	public final void shutdown() {
		try {
			try {
				AppState.shuttingDown = true;
				destroyApp(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception cx) {
		}
	}

	/**
	 * state or map can still be null if startApp stopped early, hence the checks. notifyDestroyed
	 * is reached even if flagging the map throws.
	 */
	public final void destroyApp(boolean unconditional) {
		try {
			try {
				AppState.shuttingDown = true;
				if (this.state != null && this.state.map != null) {
					this.state.map.stopped = true;
				}
			} catch (Exception e) {
			}
			notifyDestroyed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final Display getDisplay() {
		return this.display;
	}

	/**
	 * Queues an alert. It is shown immediately only when it is the only entry and the map's
	 * current screen is not already an Alert. Otherwise it waits for showNextAlert or
	 * showPendingAlert. Appending and showing happen under the queue lock, so showNextAlert cannot
	 * remove the head in between.
	 */
	final void showAlert(String title, String message,
			CommandCallback callback, AlertType type, Command[] cmds) {
		AlertController alert = new AlertController(this);
		alert.setCallback(callback);
		synchronized (this.alertQueue) {
			this.alertQueue.addElement(alert);
			alert.showAlert(title, message, type, cmds);

			// state.map must already exist here, so alerts cannot be queued before initMap.
			if (1 == this.alertQueue.size()
					&& !(this.state.map.current instanceof Alert)) {
				alert.show(this.display);
			}
		}
	}

	/**
	 * Answer from the terms dialog. ACTION_EXIT keeps showTerms true and exits. Any other answer
	 * clears showTerms, sets up the map and starts the app. showTerms is assigned before
	 * saveConfig so the saved config carries the answer.
	 */
	public final void onAnswer(byte action) {
		try {
			if (DialogController.ACTION_EXIT == action) {
				AppState.shuttingDown = true;
				AppState.showTerms = true;
				this.controller.saveConfig();
				shutdown();
			} else {
				AppState.showTerms = false;
				this.state.initMap();
				this.controller.saveConfig();
				try {
					StartupThread s = new StartupThread(this);
					s.start();
				} catch (Exception e) {
				}
			}

		} catch (Exception ex) {
		}

	}

	/**
	 * Called when the head alert is dismissed. The queue must be non-empty, or firstElement throws
	 * NoSuchElementException. The next queued alert is shown if there is one. Otherwise the screen
	 * the alert covered is restored, or the map if it had none.
	 */
	public final synchronized void showNextAlert() {
		synchronized (this.alertQueue) {
			AlertController alert = (AlertController) this.alertQueue
					.firstElement();
			this.alertQueue.removeElementAt(0);
			if (!this.alertQueue.isEmpty()) {
				AlertController next = (AlertController) this.alertQueue
						.firstElement();
				next.show(this.display);
			} else {
				try {

					if (alert.getCurrent() != null) {
						if (this.display != null) {
							ask(alert.getCurrent());
						}
					} else if (this.display != null) {
						ask(this.state.map);
					}

				} catch (Exception x) {
					x.printStackTrace();
				}
			}
			this.asked = null;
		}
	}

	/**
	 * After any screen change, the head alert is shown again so a queued alert is not left hidden
	 * behind the new screen. ScreenSwitchThread's switch is run here, before the alert is shown.
	 * While an answer runs, the head is the answered alert and showNextAlert follows: it is not
	 * shown again, as MicroEmulator's window answers off the event thread, which could show it
	 * after the answer.
	 */
	private synchronized void showPendingAlert() {
		synchronized (this.alertQueue) {
			if (this.alertQueue != null && this.alertQueue.size() > 0) {
				AlertController alert = (AlertController) this.alertQueue
						.firstElement();
				try {
					ScreenSwitchThread t = new ScreenSwitchThread(this);
					t.run();
				} catch (Exception x) {
				}
				if (this.asked == null) {
					alert.show(this.display);
				}
			}
		}

	}

	public final ConfigStore getController() {
		return this.controller;
	}

	/**
	 * A null screen means returning to the map. Every call ends with showPendingAlert, so a queued
	 * alert goes back on top of d.
	 */
	public final void setScreen(Displayable d) {
		if (d != null) {
			ask(d);
		} else {
			ask(state.map);
		}
		// Check if any registered alerts are to be displayed
		showPendingAlert();
	}
}
