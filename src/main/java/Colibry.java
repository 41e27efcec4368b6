/*
 * Runs a mobile instant-messaging client as a MIDlet. It loads stored settings and account data,
 * shows a login form, opens an HTTP-polled connection, and then handles incoming stanzas and menu
 * commands. startApp calls initialize once. initialize builds the roster screen and either submits
 * the stored login at once or shows the form. submitLogin saves the account and starts a
 * JabberHttpThread, whose callbacks onStreamOpened, onResult and onError drive the session; a
 * login result leads to showRoster, and later stanzas are routed to the roster, chat screens and
 * conference views. commandAction is the one listener for every screen that registers this object,
 * and a stack of displayables lets each transient screen return to whatever was shown before it.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Colibry extends MIDlet implements CommandListener, TaskListener {
	/**
	 * Counts chat messages received from non-server contacts; onResult increments it, and nothing
	 * here resets it.
	 */
	public int unreadCount;
	/**
	 * Index into the sound choice on the settings screen. initialize resets a stored value above 4
	 * to 0, and the settings form selects this index directly.
	 */
	public int soundType;  
	/**
	 * Selected index of the "Use Content" choice. When above 0, a message arriving while no chat
	 * is open also lights the LED, and each new JabberHttpThread receives true for the matching
	 * flag.
	 */
	public int ledMode = 0;
	/**
	 * Presence priority sent with every status presence; the constructor sets 99 before stored
	 * settings may replace it.
	 */
	public int priority; 
	private static Command cmdLogout,cmdReconnect;
	private static Command cmdSettings;
	private static Command cmdAbout;
	private static Command cmdExit;
	private static Command cmdLogin;
	private static Command cmdContacts;
	private static Command cmdHistory;
	private static Command cmdReAuthorize;
	private static Command cmdStatus;
	private static Command cmdClear;
	private static Command cmdSet;
	private static Form loginForm;
	private static TextField userField;
	private static TextField serverField;
	private static TextField passField;
	private static ChoiceGroup savePasswordChoice;
	private static ChoiceGroup autoLoginChoice;
	private static ChoiceGroup soundChoice;
	private static ChoiceGroup vibraChoice;
	private static Command cmdLoginForm;
	private static Command cmdGroupchat;
	private static Command cmdCancelLogin;
	public RosterList2 roster;
	public RosterList roomOccupants;
	private static Command cmdInfo;
	private static Command cmdAddContact,cmdEditContact,cmdDeleteContact,cmdUpdate;
	private static Command cmdSearch,cmdJoin;
	private static Command cmdSend;
	private static Command cmdCancelSend;
	private static Form settingsForm;
	private static Form pendingForm;
	private static TextField portField;
	private static TextField chatServerField,chatNickField;
	private static TextField pollGateField;
	private static TextField gmtField;
	private static TextField localGmtField;
	private static TextField priorityField;
	private static ChoiceGroup viewChoice;
	private static ChoiceGroup useContentChoice;
	private static Command cmdSave;
	private static Command cmdCancelSettings;
	private static List contactTypeList;
	private static List statusList;
	private static ContactInfoScreen searchResultForm;
	private static ContactEditor contactEditor;
	private static Command cmdAdd;
	private static Command cmdCancelContact;
	private static SubscriptionForm subscriptionForm;
	public ChatCanvas chatCanvas;
	private static Command cmdYes;
	private static Command cmdCancelSubscribe;
	public Display display;
	/**
	 * Set when the login reply arrives and cleared by onError; while false, a result with id
	 * "1000" is taken as that login reply.
	 */
	private boolean authenticated;
	private boolean vibraEnabled;
	public RosterItem ownJid;
	public RosterItem conferenceJid;
	public JabberHttpThread connection;
	public JabberIq stanzaFactory;
	public String username;
	public String clipboard;
	private static String password;
	public static String server;
	public static String pollUrl;
	private static int serverPort = 5222;
	private static boolean registering = false;
	private static boolean connecting = false;
	private static boolean started = false;
	/**
	 * Contact picked from the roster when a chat is opened; static, so it is shared by all
	 * instances.
	 */
	private static RosterItem currentContact = null;
	/**
	 * Sender of the last subscription request, kept so the Yes command can answer it after the
	 * confirmation form has been shown.
	 */
	private static String subscriptionFrom = null;
	private boolean firstRun = true;
	private boolean autoLogin;
	private boolean serverAuthPending = false;
	public boolean groupchatJoined = false;
	public boolean conferenceMode = false;
	public int gmt;
	public int localGmt;
	private SearchForm searchForm;
	private static boolean debugFlag = false;
	public LoginScreen loginScreen;
	public Notifier notifier;
	/**
	 * Screens to return to. pushDisplay inserts at index 0 and popDisplay removes index 0, so the
	 * vector works as a stack.
	 */
	private Vector displayStack;
	/**
	 * Bare JIDs of contacts that have sent messages, each held once; while it is empty, the next
	 * message also flashes the roster and shows the lock icon.
	 */
	public Vector openChatJids;
	public ContactsScreen groupChatScreen;
	public RosterScreen conference;
	public String chatNick;
	public String chatServer;
	public MessageEditor chatStarter;
	public MessageScreen chatScreen;

	/**
	 * Creates every command and the helpers that initialize and onStreamOpened rely on; screens
	 * that need stored data are built later in initialize. The command priority numbers order the
	 * menus, so Exit at 99 sorts after Settings at 50.
	 */
	public Colibry() {
		display = Display.getDisplay(this);
		cmdLogin = new Command("Login", Command.OK, 1);
		cmdLoginForm = new Command("Login", Command.OK, 1);
		cmdCancelLogin = new Command("Cancel", Command.CANCEL, 2);
		cmdSettings = new Command("Settings", Command.SCREEN, 50);
		cmdLogout = new Command("Logout", Command.SCREEN, 60);
		cmdExit = new Command("Exit", Command.SCREEN, 99);
		cmdAbout = new Command("About", Command.HELP, 98);
		cmdContacts = new Command("Contacts", Command.SCREEN, 3);
		cmdHistory = new Command("History", Command.OK, 10);
		cmdAdd = new Command("Add", Command.OK, 1);
		cmdCancelContact = new Command("Cancel", Command.CANCEL, 2);
		cmdInfo = new Command("Info", Command.SCREEN, 1);
		cmdStatus = new Command("Status", Command.SCREEN, 3);
		cmdReAuthorize = new Command("ReAuthorize", Command.SCREEN, 7);
		cmdAddContact = new Command("Add contact", Command.SCREEN, 4);
		cmdEditContact = new Command("Edit contact", Command.SCREEN, 5);
		cmdDeleteContact = new Command("Delete contact", Command.SCREEN, 6);
		cmdGroupchat = new Command("Groupchat", Command.SCREEN, 2);
		cmdUpdate = new Command("Update", Command.SCREEN, 10);
		cmdReconnect = new Command("Reconnect", Command.SCREEN, 56);
		cmdSend = new Command("Send", Command.OK, 1);
		cmdCancelSend = new Command("Cancel", Command.CANCEL, 2);
		cmdYes = new Command("Yes", Command.OK, 1);
		cmdCancelSubscribe = new Command("Cancel", Command.CANCEL, 2);
		cmdClear = new Command("Clear", Command.CANCEL, 2);
		cmdSet = new Command("Set", Command.SCREEN, 1);
		cmdSearch = new Command("Search", Command.SCREEN, 8);
		cmdJoin = new Command("Join", Command.OK, 1);
		stanzaFactory = new JabberIq();
		loginScreen = new LoginScreen(this);
		notifier = new Notifier();
		displayStack = new Vector();
		priority = 99;
	}

	/**
	 * Records the screen shown now so a later popDisplay can return to it; call it before
	 * switching to a transient screen.
	 */
	public void pushDisplay() {
		displayStack.insertElementAt(Display.getDisplay(this)
				.getCurrent(), 0);
	}

	/**
	 * Returns the most recently pushed screen, or the roster when the stack is empty, so a pop
	 * without a matching push still lands on the roster.
	 */
	private Displayable popDisplay() {
		Displayable retval = null;

		if (displayStack.size() > 0) {
			retval = (Displayable) displayStack.elementAt(0);
			displayStack.removeElementAt(0);
		} else {
			retval = roster;
		}

		return retval;
	}

	/**
	 * Runs once, from the first startApp. It loads settings and then account data, and builds the
	 * roster with its commands and the chat screens. It then creates the login text fields from
	 * the stored values, shows the login screen for about a second, and either logs in at once or
	 * shows the form.
	 */
	private synchronized void initialize() {
		boolean viewAll = true;
		int attempts = 10;
		serverPort = 5222;
		gmt = 0;
		Hashtable settings = null;

		int i = 0;
		try {
			settings = RecordStoreStorage.loadSettings();
			Thread.sleep(10);
			// Values are cast and unboxed one by one. A missing key makes the unboxing throw, the
			// empty catch swallows it, and every later key keeps its default, so the order of
			// these reads matters.
			if (settings != null && !settings.isEmpty()) {
				soundType = (Integer) settings.get("Sound");
				ledMode = (Integer) settings.get("Leds");
				viewAll = (Boolean) settings.get("viewAll");
				serverPort = (Integer) settings.get("serverPort");
				autoLogin = (Boolean) settings.get("AutoLogin");
				vibraEnabled = (Boolean) settings.get("Vibra");
				chatServer = (String) settings.get("GSServ");
				chatNick = (String) settings.get("GSNick");
				gmt = (Integer) settings.get("gmt");
				localGmt = (Integer) settings.get("gmtl");
				priority = (Integer) settings.get("priority");
			}
			// Reached only when every read above succeeded; an exception skips this range check
			// too.
			if (soundType > 4) {
				soundType = 0;
			}
		} catch (Exception e) {
		}
		Hashtable accountData = null;
		try {
			// A missing login, server or ip entry throws on toString and leaves the later fields
			// at their previous values. A missing pass entry leaves password null, which blocks
			// auto-login below.
			accountData = RecordStoreStorage.loadAccount();
			if (accountData != null && !accountData.isEmpty()) {
				username = ((String) accountData.get("login")).toString();
				password = (String) accountData.get("pass");
				server = ((String) accountData.get("server")).toString();
				pollUrl = ((String) accountData.get("ip")).toString();
			}
		} catch (Exception e) {
		}
		accountData = null;

		// The roster is created before the login flow starts because popDisplay falls back to it
		// and onResult writes into it.
		roster = new RosterList2("_0/0.", this);
		roster.setShowOffline(viewAll);
		roster.addCommand(cmdInfo);
		roster.addCommand(cmdAddContact);
		roster.addCommand(cmdSearch);
		roster.addCommand(cmdReAuthorize);
		roster.addCommand(cmdStatus);
		roster.addCommand(cmdEditContact);
		roster.addCommand(cmdDeleteContact);
		roster.addCommand(cmdUpdate);
		roster.addCommand(cmdReconnect);
		roster.addCommand(cmdSettings);
		roster.addCommand(cmdLogout);
		roster.addCommand(cmdHistory);
		roster.addCommand(cmdAbout);
		roster.addCommand(cmdExit);
		roster.addCommand(cmdGroupchat);
		roster.setCommandListener(this);

		openChatJids = new Vector();

		chatStarter = new MessageEditor("", this);
		chatCanvas = new ChatCanvas(this);
		chatScreen = new MessageScreen("Chat", this);

		// The notifier follows the stored vibration and sound settings; the same call is repeated
		// after settings are saved.
		notifier.setPlayback(vibraEnabled, true, soundType);

		// The four login fields are created here, before showLoginForm appends them, and
		// submitLogin reads them back in manual mode; a null stored value gives an empty field.
		userField = new TextField("User *", username, 32, TextField.ANY);
		passField = new TextField("Pass *", password, 32, TextField.PASSWORD);
		serverField = new TextField("Server", server, 32, TextField.ANY);
		pollGateField = new TextField("PollGate: ", pollUrl, 32, TextField.ANY);

		loginScreen.setCommandListener(this);
		try {
			Display.getDisplay(this).setCurrent(loginScreen);
			// Keeps the login screen visible for about one second before the form or the
			// auto-login takes over; an interrupt is ignored.
			Thread.sleep(1000);
		} catch (Exception e) {
		}
		// Auto-login needs the stored flag plus a non-empty username and password. In that branch
		// showLoginForm does nothing because autoLogin is true, and submitLogin uses the loaded
		// values. Otherwise autoLogin is cleared so that showLoginForm builds the form.
		if (autoLogin && username != null && password != null
				&& username.length() > 0 && password.length() > 0)

		{
			showLoginForm();
			submitLogin();
		} else {
			autoLogin = false;
			showLoginForm();
		}
	}

	/**
	 * The platform can call startApp again after pauseApp. Only the first call initializes; later
	 * calls with a connection send presence code 0 and mark the roster ONLINE, undoing the away
	 * state pauseApp set.
	 */
	public void startApp() {
		if (!started) {
			started = true;
			initialize();
		} else {
			try {
				if (connection != null) {
					roster.setStatus(RosterList2.ONLINE);
					connection.sendElement(stanzaFactory.createPresence(
							0, priority));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing while autoLogin is true. The form and the save-password choice are created once
	 * and reused on every later call.
	 */
	private synchronized void showLoginForm() {
		if (!autoLogin) {
			if (loginForm == null) {
				loginForm = new Form("Colibry IM 5.0");
			}
			// An Item may belong to only one Form at a time, so the shared fields are removed
			// before being appended again. Adding a command the form already has has no effect, so
			// repeated addCommand calls are harmless.
			while (loginForm.size() > 0) {
				loginForm.delete(0);
			}
			if (savePasswordChoice == null) {
				savePasswordChoice = new ChoiceGroup("Save password?",
						ChoiceGroup.EXCLUSIVE);
				savePasswordChoice.append("yes", null);
				savePasswordChoice.append("no", null);
			}
			loginForm.addCommand(cmdLoginForm);
			loginForm.addCommand(cmdSettings);
			loginForm.addCommand(cmdAbout);
			loginForm.addCommand(cmdHistory);
			loginForm.addCommand(cmdExit);
			loginForm.setCommandListener(this);

			loginForm.append(userField);
			loginForm.append(passField);
			loginForm.append(serverField);
			loginForm.append(pollGateField);
			loginForm.append(savePasswordChoice);
			display.setCurrent(loginForm);
		}
	}

	/**
	 * Sends presence code 1 and sets roster status 2 — the same pair that commandAction derives
	 * from the status list's "Away" entry at index 1.
	 */
	public void pauseApp() {
		try {
			if (connection != null) {
				connection.sendElement(stanzaFactory.createPresence(
						1, priority));
				roster.setStatus(2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Announces offline presence and closes the stream, then stores the roster contacts when there
	 * are any. Storage errors are ignored so that shutdown continues.
	 */
	public void destroyApp(boolean unconditional) {
		try {
			if (connection != null) {
				connection.sendElement(stanzaFactory.createOfflinePresence());
				connection.closeStream();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (roster != null && roster.contacts != null
				&& roster.contacts.size() > 0) {
			try {
				RecordStoreStorage.saveContacts(this);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Callback from the connection once the stream is open. For a login it sends a LoginStanza
	 * with resource "Colibry5", the same resource submitLogin puts into ownJid. In registering
	 * mode it sends a register query with id "1008" instead.
	 */
	public void onStreamOpened() {
		try {
			if (!registering) {
				loginScreen.setNotice("Login ...\n");
				loginScreen.setProgress(90);
				LoginStanza login = new LoginStanza(this.username,
						this.password, "Colibry5");
				this.connection.sendElement(login);
			} else {
				connection.sendElement(stanzaFactory.createQueryGet(
						this.server, "jabber:iq:register", "1008"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from onResult when the login reply arrives. It marks the session authenticated and no
	 * longer connecting, and clears the roster. Unless the roster is already alerting, it refills
	 * it from stored contacts, and falls back to asking the server for the roster if loading
	 * throws. setAlerting(true) here and setAlerting(false) in onError mean that the next login
	 * after an error reloads the stored contacts.
	 */
	public void showRoster() {
		try {
			authenticated = true;
			connecting = false;

			roster.resetRoster();

			if (!roster.isAlerting()) {
				try {
					RecordStoreStorage.loadContacts(this);
					roster.rebuildList();
				} catch (Exception e) {
					connection.sendElement(stanzaFactory.createRosterRequest());
				}
			}
			// the roster comes before the contacts' presences, which only update contacts it holds
			connection.sendElement(stanzaFactory.createPresence(
					0, priority));

			roster.setAlerting(true);
			display.setCurrent(roster);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Entry point for every stanza from the connection, dispatched by class: IQ stanzas, messages
	 * and presences, with other node types ignored. Any exception is printed and the stanza is
	 * dropped.
	 */
	public void onResult(XmlNode node) {
		try {
			if (node instanceof IqStanza) {
				IqStanza stanza = (IqStanza) node;
				Vector children = stanza.getChildren();
				String type = node.getAttribute("type");
				String id = node.getAttribute("id");

				// Missing id and type attributes become empty strings so the equals checks below
				// cannot throw.
				if (id == null) {
					id = new String("");
				}

				if (type == null) {
					type = new String("");
				}

				if (type.equals("result") && !authenticated
						&& id.equals("1000")) {
					showRoster();
				}

				else if (type.equals("error")) {
					// On a 501 for the browse request, the code retries with disco#items under id
					// "gcdisco" and returns without an alert. On a 409 for either request, it
					// leaves the room by sending unavailable presence to conferenceJid and clears
					// groupchatJoined, then falls through to the alert.
					if (stanzaFactory.getErrorDetails(stanza).get("code")
							.equals("501") && id.equals("gcbrowse")) {
						connection.sendElement(stanzaFactory.createQueryGet(
								chatServer, "http://jabber.org/protocol/disco#items",
								"gcdisco"));
						return;
					} else if (stanzaFactory.getErrorDetails(stanza)
							.get("code").equals("409")
							&& (id.equals("gcbrowse") || id.equals("gcdisco"))) {
						Presence pr = new Presence();
						pr.setAttribute("to", conferenceJid.getBareJid());
						pr.setAttribute("type", "unavailable");
						try {
							connection.sendElement(pr);

						} catch (Exception ex) {
						}
						groupchatJoined = false;
					}

					Alert alert = new Alert("Error", stanzaFactory
							.getErrorMessage(stanza), null,
							AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);

					// An error while connecting calls showLoginForm and clears connecting; an
					// error while registering only clears registering. The alert is shown in every
					// case.
					if (connecting) {
						showLoginForm();
						connecting = false;
					} else if (registering) {
						registering = false;
					}
					display.setCurrent(alert);
				}

				else if (children != null) {
					int size = children.size();

					// Each child of the IQ is checked by tag name. A query with an unhandled
					// namespace returns at once, so any later children of that stanza are not
					// examined.
					for (int i = 0; i < size; i++) {
						XmlNode tag = (XmlNode) children.elementAt(i);
						String name = tag.getTagName();

						if (name.equals("query")) {
							String xmlns = tag.getAttribute("xmlns");

							if (xmlns != null) {
								if (xmlns.equals("jabber:iq:roster")) {

									// A roster IQ with id "1006" is applied with a false flag and
									// then the list is rebuilt; any other roster IQ is applied
									// with a true flag and no rebuild here.
									if (id.equals("1006")) {
										stanzaFactory.updateRoster(stanza, roster, false);
										roster.rebuildList();
									} else {
										stanzaFactory.updateRoster(stanza, roster, true);
									}
									System.gc();
								}

								else if (xmlns.equals("jabber:iq:search")
										&& type.equals("result")) {
									// Each search result builds a new result screen with Add, Info
									// and Cancel. pushDisplay keeps the screen to return to when
									// the user leaves it.
									searchResultForm = new ContactInfoScreen(
											"Founded", this);
									searchResultForm.addCommand(cmdAdd);
									searchResultForm.addCommand(cmdInfo);
									searchResultForm
											.addCommand(cmdCancelSubscribe);
									searchResultForm.setCommandListener(this);
									searchResultForm
											.addContacts(stanzaFactory.parseDiscoItems(stanza));
									pushDisplay();
									display.setCurrent(searchResultForm);
								}

								else if ((id.equals("gcbrowse") || id
										.equals("gcdisco"))
										&& type.equals("result")) {
									stanzaFactory.parseBrowseResult(stanza, conference);
								} else if (xmlns.equals("jabber:iq:version")
										&& type.equals("get")) {
									try {
										connection.sendElement(stanzaFactory
												.createVersionReply(node
														.getAttribute("from"),
														node
																.getAttribute("id")));
									} catch (Exception ex) {
									}
								} else {
									return;
								}
							}
						}
                        else if (name.equals("vcard")) {
                            try {
                                StringBuffer vBuffer = new StringBuffer("");
                                Hashtable ht = stanzaFactory.parseVCard(stanza, this);
                                synchronized (ht) {
                                    int index = roster.findContactIndex(ht.get("JID")
                                            .toString());
                                    if (ht.get("Nick").toString() != null
                                            && index != -1) {
                                        roster.setContactNick(index, ht
                                                .get("Nick").toString());
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
			}

			else if (node instanceof MessageElement) {
				MessageElement msg = (MessageElement) node;
				String type = msg.getAttribute("type");
				if (type == null) {
					type = "";
				}

				// Groupchat lines reach the room screen only if it exists, prefixed with the
				// sender's resource from RosterList2.getResource and "> ". The roster indicator is
				// switched on only when the user is not in conference mode.
				if (type != null && type.equals("groupchat")) {

					if (groupChatScreen != null) {
						groupChatScreen.appendMessage(new StringBuffer()
								.append(RosterList2.getResource(msg.getAttribute("from")))
								.append("> ").append(msg.getBody()).toString());
						if (!conferenceMode) {
							roster.setIndicator(true);
						} else {
							roster.setIndicator(false);
						}
					}

				}

				else if (type != null && !type.equals("error")) {
					// Any type other than groupchat or error is treated as a chat message, and the
					// contact is looked up by the lowercased sender. Messages from a server JID
					// skip the chat path and appear as an alert.
					RosterItem re = roster.findContact(msg.getAttribute("from")
							.toLowerCase());
					if (!re.isServer()) {
						String from = re.getDisplayName();
						try {
							this.notifier.start();
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						try {
							// Only the first message while no chat is open flashes the roster and
							// shows the lock icon, and lights the LED when ledMode is above 0.
							// Later messages find openChatJids non-empty and skip this.
							if (openChatJids.size() < 1) {
								roster.setFlashing(true);
								loginScreen.showLockIcon();
								if (ledMode > 0) {
									Notifier.setLed(true);
								}
							}

							// Records the sender's bare JID once, so repeated messages do not add
							// duplicates.
							if (openChatJids.indexOf(re.getBareJid()) == -1) {
								openChatJids.addElement(re.getBareJid());
							}

							// Read before addMessage, which can change it, and then passed to
							// scrollToEnd.
							boolean moveCaret = re.hasNewItems();
							re.addMessage(msg.getBody(), msg.getFormattedDelay(this.gmt),
									from, 0x00ff0000, true);

							// Scrolls to the newest message only when neither chat view is
							// current, so a conversation the user is reading is not moved.
							if (display.getCurrent() != chatScreen
									&& display.getCurrent() != chatCanvas) {
								re.scrollToEnd(moveCaret);
							}
							chatScreen.refresh();
							// When the canvas shows this contact, its navigation flags are
							// recomputed: next exists when the current index is below the last
							// one, and previous exists when the index is not 0. With 3 messages at
							// index 0 this gives next true and previous false; at index 2 it gives
							// next false and previous true.
							if (chatCanvas.getContact() != null
									&& chatCanvas.getContact().getBareJid()
											.equals(re.getBareJid())) {
								chatCanvas.setHasNext(false);
								chatCanvas.setHasPrev(false);
								if (chatCanvas.getContact().getCurrentIndex() < chatCanvas
										.getContact().getMessageCount() - 1) {
									chatCanvas.setHasNext(true);
								}

								if (chatCanvas.getContact().getCurrentIndex() != 0) {
									chatCanvas.setHasPrev(true);
								}
								chatCanvas.repaint();
							}
							roster.refreshContact(re);
							unreadCount++;
						} catch (Exception ex) {
						}
					} else {
						Alert message = new Alert(re.getJid(), msg.getBody(),
								null, null);
						message.setTimeout(Alert.FOREVER);

						display.setCurrent(message);
					}
				} else {
					// An error-type message is reported as undelivered in an alert titled with the
					// user's own bare JID.
					Alert warning = new Alert(this.ownJid.getBareJid(),
							new StringBuffer().append("Undelivered: ")
									.append(stanzaFactory.getErrorMessage(msg))
									.toString(),
							null, null);
					warning.setTimeout(Alert.FOREVER);
					display.setCurrent(warning);
				}
			} else if (node instanceof Presence) {
				Presence presence = (Presence) node;

				if (presence == null) {
					return;
				}

				// While a room is joined, any presence whose sender contains the chat server name
				// as a substring goes to the occupant list instead of the roster.
				if (presence.getAttribute("from") != null && groupchatJoined
						&& presence.getAttribute("from").indexOf(chatServer) != -1) {
					roomOccupants.handlePresence(presence);
					return;
                } else if (presence.getAttribute("type") != null) {
                    // A subscribe from a non-server sender opens a confirmation form and stops
                    // here, with the sender kept in subscriptionFrom for cmdYes. A subscribe from
                    // a server JID falls through to roster.handlePresence.
                    if (presence.getAttribute("type").equals("subscribe")) {
                        subscriptionFrom = presence.getAttribute("from");

                        if (subscriptionFrom != null
                                && !RosterItem.isServerJid(subscriptionFrom)) {
                            subscriptionForm = new SubscriptionForm();
                            subscriptionForm.addCommand(cmdYes);
                            subscriptionForm.addCommand(cmdCancelSubscribe);
                            subscriptionForm.setCommandListener(this);
                            subscriptionForm
                                    .setTitle("Subscription request");
                            subscriptionForm
                                    .setText(new StringBuffer()
                                            .append("Do you authorize ")
                                            .append(subscriptionFrom).append(
                                                    " to insert you in his contact list?")
                                            .toString());
							pushDisplay();
							display.setCurrent(subscriptionForm);
							return;
						}
                    } else if (presence.getAttribute("type").equals(
                            "unsubscribe")) {
                        connection.sendElement(stanzaFactory.createUnsubscribed(presence
                                .getAttribute("from")));
                        return;
                    }
                }
                roster.handlePresence(presence);
                System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
		}
	}

	/**
	 * With authenticated false, the next login reply runs showRoster again; clearing alerting
	 * makes that run reload the stored contacts. The exception may be null.
	 */
	public void onError(Exception e) {
		authenticated = false;
		roster.setAlerting(false);
		if (e != null) {
			e.printStackTrace();
		}
	}

	/**
	 * Used by the Login command and by auto-login. In manual mode it reads the four fields and the
	 * save-password choice, where index 0 is "yes". With auto-login it keeps the loaded values,
	 * and savePassword stays true.
	 */
	public void submitLogin() {
		try {
			boolean savePassword = true;
			if (!autoLogin) {
				username = userField.getString();
				password = passField.getString();
				server = serverField.getString();
				pollUrl = pollGateField.getString();
				savePassword = savePasswordChoice.isSelected(0);
			}
			if (username != null && password != null && username.length() > 0
					&& password.length() > 0) {
				// A server shorter than 4 characters is replaced by a fixed default host, and an
				// empty gateway by a fixed default poll address; an empty server field therefore
				// connects to the default host.
				if (server == null || server.length() < 4) {
					server = "jabber.ru";
				}

				if (pollUrl.length() == 0) {
					pollUrl = "http://httppoll.jabber.ru/";
				}
				ownJid = new RosterItem(new StringBuffer().append(username)
						.append('@').append(server).append('/').append(
								"Colibry5").toString());

				// The account is stored before connecting, so the entered values persist even when
				// the connection later fails.
				RecordStoreStorage.saveAccount(username, server, password,
						savePassword, pollUrl);

				Thread.sleep(10);
				// connecting is set before the connection starts, so an error reply in onResult
				// sends the user back to the login form. pushDisplay records the form before the
				// login screen replaces it.
				connecting = true;
				loginScreen.setNotice(new StringBuffer().append("Connecting to ").append(
						server).append(" ...\n").toString());
				loginScreen.setProgress(0);
				pushDisplay();
				display.setCurrent(loginScreen);
				startConnection();
			} else {
				display.setCurrent(new Alert("Error",
						"Insert username and password!", null, AlertType.ERROR));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With mode true and stored messages, opens the message list for the selected contact;
	 * otherwise it opens an empty "chat" reply. With no selection, nothing happens.
	 */
	public void openChat(boolean mode) {
		currentContact = roster.getSelectedContact();
		if (currentContact == null) {
			return;
		}

		if (mode && currentContact.getMessageCount() > 0) {
			chatScreen.showMessages(currentContact);
		} else {
			chatStarter.editReply(currentContact, "", "chat");
		}
	}

	/**
	 * Branches on the command and, where one command serves several screens, on the screen. Any
	 * exception escaping a branch is shown in an "Exception" alert.
	 */
	public void commandAction(Command c, Displayable d) {
		try {
			if (c == List.SELECT_COMMAND) {
				// Selecting a roster entry opens the chat canvas at message 0 when the contact has
				// messages, and otherwise opens an empty reply editor.
				if (d == roster) {
					currentContact = roster.getSelectedContact();
					if (currentContact == null) {
						return;
					}
					if (currentContact.getMessageCount() > 0) {
						chatCanvas.showContact(currentContact, 0, true);
					} else {
						chatStarter.editReply(currentContact, "", "chat");
					}
				} else if (d == contactTypeList) {
					contactEditor = new ContactEditor(contactTypeList
							.getSelectedIndex(), server);
					contactEditor.addCommand(cmdAdd);
					contactEditor.addCommand(cmdCancelContact);
					contactEditor.setCommandListener(this);
					display.setCurrent(contactEditor);
				}
                // The presence code sent is the list index. The roster status maps index 0 to 0
                // and indexes 1–3 to 2–4, and index 4 is replaced by RosterList2.OFFLINE before
                // the increment test; "DND" at index 3, for example, becomes 4. The list is
                // dropped afterwards and built again on the next Status command.
                if (d == statusList) {
                    display.setCurrent(popDisplay());
                    try {
                        connection.sendElement(stanzaFactory.createPresence(
                                statusList.getSelectedIndex(), priority));
                        int statusId = statusList.getSelectedIndex();
                        if (statusId > 3) {
                            statusId = RosterList2.OFFLINE;
                        }
                        if (statusId > 0 && statusId < 4) {
                            statusId++;
                        }
                        roster.setStatus(statusId);
                    } catch (Exception ex) {
                    }
                    if (statusList != null) {
                        statusList = null;
                    }
                    System.gc();
                }
			} else if (c == cmdHistory) {
				HistoryScreen historyScreen = new HistoryScreen("History", this);
				display.setCurrent(historyScreen);
				Thread.sleep(10);
			} else if (c == cmdContacts) {
				display.setCurrent(roster);
			} else if (c == cmdInfo)
			{
				String jid;
				if (d == searchResultForm) {
					jid = searchResultForm.getSelectedContact().getBareJid();
				} else {
					jid = roster.getSelectedContact().getBareJid();
				}

				try {
					connection.sendElement(stanzaFactory.createVCardRequest(jid));
				} catch (Exception e) {
				}

			}
			else if (c == cmdLoginForm) {
				submitLogin();
			}
			else if (c == cmdUpdate) {
				roster.clearAll();
				try {
					connection.sendElement(stanzaFactory.createRosterRequest());
				} catch (Exception ex) {
				}
				System.gc();
			} else if (c == cmdSettings) {
				pushDisplay();

				if (settingsForm == null) {
					settingsForm = new Form("Settings");
					
					viewChoice = new ChoiceGroup("View",ChoiceGroup.EXCLUSIVE);
					viewChoice.append("All contacts", null);
					viewChoice.append("Online contacts", null);

					if (roster.isShowOffline()) {
						viewChoice.setSelectedIndex(0, true);
					} else {
						viewChoice.setSelectedIndex(1, true);
					}
					useContentChoice = new ChoiceGroup("Use Content",ChoiceGroup.EXCLUSIVE);
					useContentChoice.append("No", null);
					useContentChoice.append("Yes", null);
					// ledMode and soundType serve as indexes here, so they must fall within the
					// choice sizes (0–1 and 0–3); an index outside that range makes
					// setSelectedIndex throw and the form is not shown.
					useContentChoice.setSelectedIndex(ledMode, true);

					autoLoginChoice = new ChoiceGroup("Auto Login?",ChoiceGroup.EXCLUSIVE);
					autoLoginChoice.append("Yes", null);
					autoLoginChoice.append("No", null);
					if (autoLogin) {
						autoLoginChoice.setSelectedIndex(0, true);
					} else {
						autoLoginChoice.setSelectedIndex(1, true);
					}

					chatServerField = new TextField("ChatServer:",
							chatServer, 50, TextField.ANY);
					chatNickField = new TextField("ChatNick:",
							chatNick, 32, TextField.ANY);
					portField = new TextField("Server Port:",
							new Integer(serverPort).toString(), 4, TextField.NUMERIC);
					gmtField = new TextField("GMT+ :",
							new Integer(gmt).toString(), 4, TextField.NUMERIC);
					localGmtField = new TextField("LocGMT+ :",
							new Integer(localGmt).toString(), 4, TextField.NUMERIC);
					priorityField = new TextField("JPriority :",
							new Integer(priority).toString(), 4, TextField.NUMERIC);
					soundChoice = new ChoiceGroup("Sound Type:",ChoiceGroup.EXCLUSIVE);
					soundChoice.append("No sound", null);
					soundChoice.append("Standart", null);
					soundChoice.append("WAV file", null);
					soundChoice.append("MID file", null);
					soundChoice.setSelectedIndex(soundType, true);

					vibraChoice = new ChoiceGroup("Using Vibra:",ChoiceGroup.EXCLUSIVE);
					vibraChoice.append("Yes", null);
					vibraChoice.append("No", null);
					if (vibraEnabled) {
						vibraChoice.setSelectedIndex(0, true);
					} else {
						vibraChoice.setSelectedIndex(1, true);
					}

					settingsForm.append(viewChoice);
					settingsForm.append(useContentChoice);
					settingsForm.append(autoLoginChoice);
					settingsForm.append(soundChoice);
					settingsForm.append(vibraChoice);
					settingsForm.append(portField);
					settingsForm.append(gmtField);
					settingsForm.append(localGmtField);
					settingsForm.append(chatServerField);
					settingsForm.append(chatNickField);
					settingsForm.append(priorityField);
					cmdSave = new Command("Save", Command.OK, 1);
					cmdCancelSettings = new Command("Cancel", Command.CANCEL, 2);
					settingsForm.addCommand(cmdSave);
					settingsForm.addCommand(cmdCancelSettings);
					settingsForm.setCommandListener(this);
				}
				display.setCurrent(settingsForm);
			} else if (c == cmdSave) {
				Hashtable settings = new Hashtable();

				soundType = soundChoice.getSelectedIndex();
				boolean viewAll = (viewChoice.getSelectedIndex() == 0);
				autoLogin = autoLoginChoice.isSelected(0);
				roster.setShowOffline(viewAll);
				ledMode = useContentChoice.getSelectedIndex();
				serverPort = Integer.parseInt(portField.getString());
				vibraEnabled = (vibraChoice.getSelectedIndex() == 0);
				chatServer = chatServerField.getString();
				chatNick = chatNickField.getString();
				gmt = Integer.parseInt(gmtField.getString());
				localGmt = Integer.parseInt(localGmtField.getString());
				priority = Integer.parseInt(priorityField.getString());

				// Keys and value types must match the reads in initialize, or the next start stops
				// reading settings at the first mismatch.
				settings.put("Sound", new Integer(soundType));
				settings.put("Leds", new Integer(ledMode));
				settings.put("viewAll", new Boolean(viewAll));
				settings.put("serverPort", new Integer(serverPort));
				settings.put("AutoLogin", new Boolean(autoLogin));
				settings.put("Vibra", new Boolean(vibraEnabled));
				settings.put("GSServ", new String(chatServer));
				settings.put("GSNick", new String(chatNick));
				settings.put("gmt", new Integer(gmt));
				settings.put("gmtl", new Integer(localGmt));
				settings.put("priority", new Integer(priority));

				RecordStoreStorage.saveSettings(settings);
				notifier.setPlayback(vibraEnabled, true, soundType);

				// Rebuilds the roster so the new view filter applies, then drops the form and
				// returns to the saved screen.
				roster.rebuildList();
				if (settingsForm != null) {
					settingsForm = null;
				}
				System.gc();
				display.setCurrent(popDisplay());
			} else if (c == cmdCancelSettings) {

				if (settingsForm != null) {
					settingsForm = null;
				}
				System.gc();
				display.setCurrent(popDisplay());
			} else if (c == cmdAddContact) {
				pushDisplay();

				// The type list is built once and reused until Cancel from the list drops it; the
				// order of its entries gives the type index passed to ContactEditor.
				if (contactTypeList == null) {
					contactTypeList = new List("Choose contact type",
							List.IMPLICIT);
					contactTypeList.append("Jabber", null);
					contactTypeList.append("ICQ", null);
					contactTypeList.append("Yahoo!", null);
					contactTypeList.append("MSN", null);
					contactTypeList.append("AIM", null);
					contactTypeList.addCommand(cmdAdd);
					contactTypeList.addCommand(cmdCancelContact);
					contactTypeList.setCommandListener(this);
				}
				display.setCurrent(contactTypeList);
			} else if (c == cmdEditContact) {
				pushDisplay();
				RosterItem person = roster.getSelectedContact();
				contactEditor = new ContactEditor(person);
				contactEditor.addCommand(cmdAdd);
				contactEditor.addCommand(cmdCancelContact);
				contactEditor.setCommandListener(this);
				display.setCurrent(contactEditor);
			} else if (c == cmdDeleteContact) {
				// Sends an unsubscribe and then a roster removal for the selected JID; with
				// nothing selected, only an error alert is shown.
				String jid_str = roster.getSelectedJid();
				if (jid_str != null) {
					connection.sendElement(stanzaFactory.createUnsubscribe(jid_str));
					connection.sendElement(stanzaFactory.createRosterRemove(jid_str));
				} else {
					display.setCurrent(new Alert("Error", "Cann't delete!",
							null, AlertType.ERROR));
				}
			} else if (c == cmdAdd) {
				// Unlike the select path, this branch pushes the type list, so the editor's Add or
				// Cancel returns to the list instead of the roster.
				if (d == contactTypeList) {
					pushDisplay();
					contactEditor = new ContactEditor(contactTypeList
							.getSelectedIndex(), server);
					contactEditor.addCommand(cmdAdd);
					contactEditor.addCommand(cmdCancelContact);
					contactEditor.setCommandListener(this);
					display.setCurrent(contactEditor);
				} else if (d == searchResultForm) {
					// Adds the found JID with its nick to the server roster and requests a
					// subscription, then drops the result screen.
					DiscoItem info = searchResultForm.getSelectedContact();
					RosterItem jabberContact = new RosterItem(info
							.getBareJid(), info.getField("nick"));

					connection.sendElement(stanzaFactory.createRosterUpdate(jabberContact));
					connection.sendElement(stanzaFactory.createSubscribe(jabberContact
							.getBareJid()));
					
					searchResultForm = null;
					display.setCurrent(popDisplay());
				} else {
					// Sends the edited contact as a roster update, and requests a subscription
					// only when the roster cannot already send to that JID.
					RosterItem jabberContact = contactEditor
							.getContact();

					connection.sendElement(stanzaFactory.createRosterUpdate(jabberContact));
					if (!roster.canSendTo(jabberContact.getBareJid())) {
						connection.sendElement(stanzaFactory.createSubscribe(jabberContact
								.getBareJid()));
					}

					if (contactEditor != null) {
						contactEditor = null;
					}
					display.setCurrent(popDisplay());
				}
			} else if (c == cmdCancelContact) {
				// Serves the editor, the type list and the status list; the status list is not
				// cleared here, so it is reused on the next Status command.
				if (d == contactEditor) {
					if (contactEditor != null) {
						contactEditor = null;
					}
				}

				if (d == contactTypeList) {
					if (contactTypeList != null) {
						contactTypeList = null;
					}
				}
				display.setCurrent(popDisplay());
			} else if (c == cmdYes) {
				// Approves the pending request and, unless the roster can already send to the
				// requester, subscribes back.
				connection.sendElement(stanzaFactory.createSubscribed(subscriptionFrom));
				if (!roster.canSendTo(subscriptionFrom)) {
					connection.sendElement(stanzaFactory.createSubscribe(subscriptionFrom));
				}
				subscriptionForm = null;
				System.gc();
				display.setCurrent(popDisplay());
			} else if (c == cmdCancelSubscribe) {
				// A cancel shared by the subscription, pending, search and search-result screens;
				// the result screen is cleared before it is dropped.
				if (d == subscriptionForm) {
					subscriptionForm = null;
				} else if (d == pendingForm) {
					pendingForm = null;
				} else if (d == searchForm) {
					searchForm = null;
				} else if (d == searchResultForm) {
					searchResultForm.clear();
					searchResultForm = null;
				}
				display.setCurrent(popDisplay());
				System.gc();
			} else if (c == cmdLogout) {
				// Announces offline presence and closes the stream but keeps the connection
				// object, so Reconnect and Exit can test isClosed.
				try {
					connection.sendElement(stanzaFactory.createOfflinePresence());
					connection.closeStream();

				} catch (Exception e) {
				}
			} else if (c == cmdStatus) {
				pushDisplay();
				if (statusList == null) {
					statusList = new List("Choose status", List.IMPLICIT);
					statusList.append("Online", null);
					statusList.append("Away", null);
					statusList.append("NA", null);
					statusList.append("DND", null);
					statusList.append("Invisible", null);
					statusList.addCommand(cmdSet);
					statusList.addCommand(cmdCancelContact);
					statusList.setCommandListener(this);
				}
				display.setCurrent(statusList);
            } else if (c == cmdSet) {
                // Same presence code and status mapping as the select path on the status list.
                display.setCurrent(popDisplay());
				try {
                    connection.sendElement(stanzaFactory.createPresence(statusList
							.getSelectedIndex(), priority));
					int statusId = statusList.getSelectedIndex();
					if (statusId > 3)
						statusId = RosterList2.OFFLINE;
					if (statusId > 0 && statusId < 4)
						statusId++;
					roster.setStatus(statusId);
				} catch (Exception e) {
				}
				if (statusList != null) {
					statusList = null;
				}
				System.gc();
			} else if (c == cmdReAuthorize) {
				// Sends a fresh subscription request to the selected contact; with no selection it
				// returns without sending.
				RosterItem contact = roster.getSelectedContact();
				if (contact == null) {
					return;
				}

				try {
					connection.sendElement(stanzaFactory.createSubscribe(contact
							.getBareJid()));
				} catch (Exception e) {
				}
            } else if (c == cmdAbout) {
                Alert about = new Alert("Colibry IM 5.0",
                        "Design for Mobile Phone\nCopyright (c) 2003, Sample Soft \n"
                                + "J. Doe\n" + " www.sample-soft.example\n" + " UTF-8 supported\n"
                                + " Jabber\u00AE is a registered trademark of Jabber inc.", null,
                        AlertType.INFO);
				about.setTimeout(Alert.FOREVER);
				display.setCurrent(about);
			} else if (c == cmdSearch) {
				// A new search form is created each time; its Join command sends the query, and
				// its Cancel pops back.
				pushDisplay();
				searchForm = new SearchForm("Search");
				searchForm.addCommand(cmdJoin);
				searchForm.addCommand(cmdCancelSubscribe);
				searchForm.setCommandListener(this);
				display.setCurrent(searchForm);
			} else if (c == cmdGroupchat) {
				// When a room is already joined, the existing room screen is shown in conference
				// mode. Otherwise an empty chat server defaults to "conference." plus the server,
				// so "example.org" gives "conference.example.org".
				conferenceMode = false;

				if (groupchatJoined) {
					conference = null;
					conferenceMode = true;
					display.setCurrent(groupChatScreen);
				} else {
					conference = null;
					conferenceJid = null;
					System.gc();

					if (chatServer == null
							|| chatServer.equals(""))
						chatServer = new StringBuffer().append(
								"conference.").append(server).toString();

					// A chat server value containing '@' is treated as a room address and opened
					// directly, without browsing.
					if (chatServer.indexOf('@') != -1) {
						conference = new RosterScreen(chatServer, this);
						conference.openChat(chatServer);
						return;
					}
					conference = new RosterScreen(chatServer, this);
					// Browses the chat server under id "gcbrowse". Its result, the 501 fallback to
					// disco and the 409 exit are handled in onResult while the conference screen
					// is shown.
					try {
						connection.sendElement(stanzaFactory.createQueryGet(
								chatServer,
								"jabber:iq:browse",
								"gcbrowse"));
					} catch (Exception ex) {
					}
					display.setCurrent(conference);
				}
            } else if (c == cmdReconnect) {
                // Reconnects only when there is no connection or it is closed, and resets the
                // login flags so the next login reply again runs showRoster. openStream later
                // leads to onStreamOpened. An open connection gets an error alert instead.
                if (connection == null || connection.isClosed()) {
                    connection = null;
                    System.gc();
                    connecting = true;
                    authenticated = false;
                    registering = false;

                    try {
                        connection = null;
                        System.gc();
                        connection = new JabberHttpThread(this.server,
                                this.pollUrl, this.ledMode > 0,
                                2, this);
                        connection.openStream();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    display
                            .setCurrent(new Alert("Error",
                                    "Connection must be closed by Logout!",
                                    null, AlertType.ERROR));
                    return;
                }
            } else if (c == cmdJoin) {
                // Sends the query built by the search form for the server; the reply opens the
                // result screen in onResult.
                connection.sendElement(searchForm.buildQuery(server));
                if (searchForm != null) {
                    searchForm = null;
                }
                System.gc();
                display.setCurrent(popDisplay());
            } else if (c == cmdExit) {
                try {
					// Exit is refused while a connection is open, so the user must log out first.
					// Otherwise alerting is cleared, destroyApp stores the contacts, and the
					// MIDlet ends; if anything throws, destroyApp runs again without
					// notifyDestroyed.
					if (connection == null || connection.isClosed()) {
						if (connection != null) {
							connection = null;
						}
                    } else {
                        display.setCurrent(new Alert("Error",
                                "Connection must be closed by Logout!", null,
                                AlertType.ERROR));
                        return;
                    }

                    if (roster != null) {
                        roster.setAlerting(false);
                    }
                    authenticated = false;

    				destroyApp(false);
					
                    notifyDestroyed();
                } catch (Exception e) {
                    destroyApp(false);
                }
            }
		} catch (Exception e) {
			// Any exception from a command shows as an "Exception" alert on top of the current
			// screen.
			display.setCurrent(new Alert("Exception", e.toString(), null,
					AlertType.ERROR));
			e.printStackTrace();
		}
	}
	/**
	 * Replaces the connection with a new JabberHttpThread for the stored server and poll gateway,
	 * passing ledMode above 0 as its flag. openStream leads to onStreamOpened; failures are only
	 * printed, and the login screen stays shown.
	 */
	private void startConnection() {
		try {
            String connectionTarget = (pollUrl.length() > 0) ? pollUrl : server;

            connection = null;
            System.gc();
            connection = new JabberHttpThread(this.server,
                    this.pollUrl, this.ledMode > 0,
                    2, this);

			connection.openStream();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
