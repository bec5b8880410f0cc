/*
 * Shows a local high-score table and a network results screen on a full-screen MIDP canvas, driven
 * by a background thread. submitScore or startGame resets the view and starts run(), which every
 * 100 ms reads the last key stored by keyPressed and moves the integer state between the local
 * table (0), score entry (1), upload or query (2 and 3), network results (4) and a notice (8);
 * paint draws whatever the state holds. Names, scores, the player name and the player code persist
 * in the "score" record store, and an unlock flag persists in "lxx". An upload first sends an SMS
 * built from the player code, game id, score and name, then posts to the server and parses the
 * reply into rows of three strings. The run thread, the key callbacks and paint all read and write
 * the same fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ScoreCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * Sent verbatim as the device field of the upload SMS.
	 */
	private String deviceModel="NOKIAN73";
	private static Font font = Font.getDefaultFont();
	/**
	 * Each table row holds two text lines plus 6 px of padding, e.g. a 14 px font gives 34 px
	 * rows.
	 */
	private int rowHeight;
	private boolean resultOk;
	private Display display;
	private Displayable previous;
	private TextField nameField;
	/**
	 * Selects which branch of commandAction handles a command; showNameEntry sets it to 1.
	 */
	private int commandState;
	private String downloadPath="/scorewithprize/download.aspx";
	private long playerCode;
	private int gameId;
	private int score;
	private String playerName;
	private String pin;
	private String smsText;
	private String queryString;
	private String smsNumber;
	/**
	 * Static loop flag for run(); submitScore and startGame set it and start a new thread each
	 * time, and run clears it when the loop ends.
	 */
	public static boolean running;
	private int screenWidth;
	private int screenHeight;
	/**
	 * 1-based table position the submitted score would take; scores.length + 1 means it beats no
	 * stored row.
	 */
	private int rank;
	private int zero;
	/**
	 * Number of rows shown in the local table: 5 persisted rows, raised by one each time an
	 * unranked score is appended and lowered one at a time by removeLastRow.
	 */
	private int recordCount;
	private int rowLimit;
	/**
	 * Index of the last result entry held in rows, set by parseResponse; paint draws entries
	 * 0..entryCount and run uses it to bound paging in state 4.
	 */
	private int entryCount;
	/**
	 * names and scores are parallel arrays indexed by table row; scores hold decimal text.
	 */
	private String[] names;
	private String[] scores;
	private Command confirmCommand;
	private Command cancelCommand;
	private Form nameForm;
	/**
	 * In results mode each entry takes three consecutive slots (i*3, i*3+1, i*3+2); after a
	 * network error it holds three message lines instead.
	 */
	private String[] rows;
	/**
	 * Connection and streams of the current POST, opened by openConnection and released by
	 * closeConnections or postAndRead's finally block.
	 */
	private HttpConnection httpConn;
	private OutputStream outStream;
	private InputStream inStream;
	/**
	 * host:port used for POSTs; openConnection replaces it with the host from a 302 Location
	 * header.
	 */
	private String host;
	private String redirectUrl;
	private int buttonHeight;
	private int buttonWidth;
	/**
	 * Game action and raw key code of the last press; run handles them once per tick and then
	 * resets both to 0, so each press acts only once.
	 */
	private int keyAction;
	private int keyCode;
	/**
	 * Rows that fit below the header and above the button, e.g. (208 - 60) / 34 = 4.
	 */
	private int rowsPerPage;
	private boolean smsSent;
	private int pageIndex;
	/**
	 * Tick counter; paint uses frame % 3 to bob the paging arrows by 0 to 2 px.
	 */
	private int frame;
	private int state;
	/**
	 * When true, requests go to a fixed proxy address and the real host is named in an
	 * X-Online-Host header.
	 */
	private boolean useLocalServer;
	private boolean isTopScore;
	private String freeSmsPath;
	private String paySmsPath;
	private String serviceCode;
	/**
	 * Chooses which SMS info file is downloaded before an upload.
	 */
	private boolean useFreeSms;
	/**
	 * Static; loaded from byte 0 of "lxx" record 1 (0 means set) and set to true once network
	 * results are displayed.
	 */
	private static boolean unlocked;

	/**
	 * Computes layout from the screen size, then loads or creates both record stores. Every
	 * storage exception is caught and ignored, so construction never fails on storage errors and
	 * fields keep their defaults.
	 */
	public ScoreCanvas(Display display, Displayable previous) {
		this.rowHeight = 2 * font.getHeight() + 6;
		this.resultOk = false;
		this.pin = "123456";
		this.smsText = "";
		this.zero = 0;
		this.recordCount = 5;
		this.rowLimit = 5;
		this.entryCount = 5;
		this.names = new String[this.recordCount];
		this.scores = new String[this.recordCount];
		this.confirmCommand = new Command("Confirm", Command.BACK, 1);
		this.cancelCommand = new Command("Cancel", Command.BACK, 1);
		this.httpConn = null;
		this.outStream = null;
		this.inStream = null;
		this.host = "www.scoreserver.example:80";
		this.redirectUrl = null;
		this.buttonHeight = font.getHeight() + 4;
		this.buttonWidth = font.stringWidth("Back") + 2;
		this.rowsPerPage = 0;
		this.smsSent = false;
		this.pageIndex = 0;
		this.frame = 0;
		this.state = 0;
		this.useLocalServer = true;
		this.isTopScore = false;
		this.freeSmsPath = "/scorewithprize/FreeSMSInfo.txt";
		this.paySmsPath = "/scorewithprize/PaySMSInfo.txt";
		this.useFreeSms = true;
		this.setFullScreenMode(true);
		this.display = display;
		this.previous = previous;
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		this.rowsPerPage = (this.screenHeight - 60) / this.rowHeight;
		try {
			RecordStore rs;
			int num;
			// On the first run, record 1 is created with both bytes 1, which leaves unlocked
			// false; later runs read byte 0 of that record.
			if ((num = (rs = RecordStore.openRecordStore("lxx", true)).getNumRecords()) <= 0) {
				final byte[] bs = new byte[2];
				bs[0] = 1;
				bs[1] = 1;
				rs.addRecord(bs, 0, bs.length);
			} else {
				final byte[] bs;
				if ((bs = rs.getRecord(1))[0] == 0) {
					unlocked = true;
				}
			}
			rs.closeRecordStore();
		} catch (Exception ex1) {
		}
		// score store records: 1 name, 2 pin, 3 names and scores, 4 player code, 5 field lengths
		try {
			RecordStore rs2;
			int num2;
			// An empty store gets all five records added in layout order, so the ids 1 to 5
			// assigned by a fresh record store match the layout used by every read and setRecord.
			if ((num2 = (rs2 = RecordStore.openRecordStore("score", true)).getNumRecords()) <= 0) {
				this.playerName = "Name";
				ByteArrayOutputStream baos;
				DataOutputStream d;
				try {
					(d = new DataOutputStream(baos = new ByteArrayOutputStream())).writeUTF(this.playerName);
					d.close();
					baos.close();
					final byte[] bs2;
					rs2.addRecord(bs2 = baos.toByteArray(), 0, bs2.length);
				} catch (IOException ex2) {
				}
				final byte[] bytes;
				rs2.addRecord(bytes = this.pin.getBytes(), 0, bytes.length);
				for (int i = 0; i < this.names.length; ++i) {
					this.names[i] = "Pts";
				}
				for (int j = 0; j < this.scores.length; ++j) {
					this.scores[j] = "0";
				}
				ByteArrayOutputStream baos2;
				DataOutputStream d2;
				try {
					d2 = new DataOutputStream(baos2 = new ByteArrayOutputStream());
					// All names are written first, then all scores, and readers must use the same
					// order and counts.
					for (int k = 0; k < this.names.length; ++k) {
						d2.writeUTF(this.names[k]);
					}
					for (int l = 0; l < this.names.length; ++l) {
						d2.writeUTF(this.scores[l]);
					}
					d2.close();
					baos2.close();
					final byte[] bs3 = baos2.toByteArray();
					try {
						rs2.addRecord(bs3, 0, bs3.length);
					} catch (RecordStoreNotOpenException ex3) {
					} catch (RecordStoreException ex4) {
					}
				} catch (IOException ex5) {
				}
				// The player code is stored as decimal text; its length is kept in record 5 so it
				// can be cut back out.
				this.playerCode = GameScreen.currentTime();
				final String code = String.valueOf(this.playerCode);
				final byte[] bs4 = code.getBytes();
				rs2.addRecord(bs4, 0, bs4.length);
				// Length table: byte 0 name length, byte 1 pin length, name and score lengths of
				// row i at 2+2i and 3+2i, code length in the last byte; five rows give 13 bytes
				// with the code length at index 12. The byte casts keep only the low 8 bits of
				// each length.
				final byte[] lengths = new byte[(this.names.length << 1) + 3];
				lengths[0] = (byte) this.playerName.length();
				lengths[1] = (byte) this.pin.length();
				lengths[(this.names.length << 1) + 3 - 1] = (byte) code.length();
				for (int i = 0; i < this.names.length; ++i) {
					lengths[2 + (i << 1)] = (byte) this.names[i].length();
					lengths[2 + (i << 1) + 1] = (byte) this.scores[i].length();
				}
				rs2.addRecord(lengths, 0, lengths.length);
			} else {
				final byte[] bs;
				// The last byte of the length record is the player code length, used below to cut
				// record 4 before parsing.
				final byte b = (bs = rs2.getRecord(5))[bs.length - 1];
				System.out.println(b);
				try {
					final byte[] array = rs2.getRecord(1);
					final ByteArrayInputStream bais = new ByteArrayInputStream(array);
					final DataInputStream dis = new DataInputStream(bais);
					this.playerName = dis.readUTF();
					bais.close();
					dis.close();
				} catch (InvalidRecordIDException ex6) {
				} catch (RecordStoreNotOpenException ex7) {
				} catch (RecordStoreException ex8) {
				}
				rs2.getRecord(2);
				final byte[] array2 = rs2.getRecord(4);
				// Takes the first b characters of record 4 as the decimal player code;
				// Long.parseLong throws on non-digits and the outer catch then leaves playerCode
				// at 0.
				this.playerCode = Long.parseLong(new String(array2).substring(0, b));
				try {
					final byte[] array4 = rs2.getRecord(3);
					final ByteArrayInputStream bais2 = new ByteArrayInputStream(array4);
					final DataInputStream dis2 = new DataInputStream(bais2);
					// Reads exactly names.length names and then scores.length scores, so record 3
					// must have been written with the same row count.
					for (int i = 0; i < this.names.length; ++i) {
						this.names[i] = " ";
						this.names[i] = dis2.readUTF();
					}
					for (int j = 0; j < this.scores.length; ++j) {
						this.scores[j] = "0";
						this.scores[j] = dis2.readUTF();
						// Scores are trimmed because submitScore passes them to Integer.parseInt.
						this.scores[j] = this.scores[j].trim();
					}
					bais2.close();
					dis2.close();
				} catch (InvalidRecordIDException ex9) {
				} catch (RecordStoreNotOpenException ex10) {
				} catch (RecordStoreException ex11) {
				}
			}
			rs2.closeRecordStore();
		} catch (Exception ex12) {
		}
	}

	/**
	 * Starts the loop thread, ranks the score against the stored rows, and switches to the score
	 * entry state. The rank loop walks upward from the last row and keeps the smallest 1-based
	 * index whose score is beaten: with scores 50,40,30,20,10 and score 35, rank becomes 5, then
	 * 4, then 3, and stays 3. Equal scores do not count as beaten.
	 */
	public final void submitScore(final int n, final int score) {
		this.pageIndex = 0;
		this.frame = 0;
		this.state = 0;
		// Drops a row appended by an earlier unranked entry, so ranking and the table work on the
		// persisted rows.
		this.removeLastRow();
		this.gameId = 120;
		this.score = score;
		ScoreCanvas.running = true;
		(new Thread(this)).start();
		this.rank = this.scores.length + 1;
		for (int i = this.scores.length; i > 0; --i) {
			if (score > Integer.parseInt(this.scores[i - 1].trim())) {
				this.rank = i;
			}
		}
		// The thread is already running; run notices the change from state 0 and resets pageIndex
		// on its next tick.
		this.state = 1;
		this.pageIndex = 0;
		this.isTopScore = (this.rank != this.scores.length + 1);
		this.display.setCurrent(this);
	}

	/**
	 * Same reset and thread start as submitScore but with score 0 and no ranking, leaving the
	 * local table (state 0) on screen.
	 */
	public final void startGame(final int n) {
		this.gameId = 120;
		this.score = 0;
		this.pageIndex = 0;
		this.frame = 0;
		this.state = 0;
		this.removeLastRow();
		ScoreCanvas.running = true;
		(new Thread(this)).start();
		this.display.setCurrent(this);
	}

	/**
	 * Each tick repaints and waits for the paint, then acts on the key pressed since the last
	 * tick, so paint always shows the state as it was before input was handled. Network calls in
	 * states 2 and 3 run on this thread and block the loop until they return.
	 */
	public final void run() {
		int previousState = 0;
		while (ScoreCanvas.running) {
			++this.frame;
			// Any state change starts the new screen on its first page.
			if (previousState != this.state) {
				this.pageIndex = 0;
			}
			this.repaint();
			this.serviceRepaints();
			previousState = this.state;
			switch (this.state) {
			case 0:
				// Up pages back; the page bound (recordCount - 1) / rowsPerPage gives the last
				// page, e.g. 5 rows at 4 per page allow pages 0 and 1.
				if ((this.keyAction == Canvas.UP || this.keyAction == -1)
						&& this.pageIndex > 0) {
					--this.pageIndex;
				}
				if (this.keyAction == Canvas.DOWN && this.pageIndex < (this.recordCount - 1)
						/ this.rowsPerPage) {
					++this.pageIndex;
				}
				// Key code -7 drops any appended row, ends the loop and returns to the displayable
				// that was current before.
				if (this.keyCode == -7) {
					this.removeLastRow();
					ScoreCanvas.running = false;
					this.state = 0;
					this.display.setCurrent(this.previous);
				}
				break;

			case 1:
				if (this.keyCode == -7) {
					this.state = 0;
					this.removeLastRow();
				}
				if (this.keyCode == -6) {
					// Without a name the name form opens instead of saving.
					if (this.playerName == " " || this.playerName.length() == 0) {
						this.showNameEntry();
					} else {
						if (this.isTopScore) {
							// Shifts rows from the rank onward down one place, so the last row
							// drops off; with rank 3 and 5 rows, slots 4 and 3 take the old 3 and
							// 2, then slot 2 gets the player.
							for (int i = this.names.length - 1; i >= this.rank; --i) {
								this.names[i] = this.names[i - 1];
								this.scores[i] = this.scores[i - 1];
							}
							this.names[this.rank - 1] = this.playerName;
							this.scores[this.rank - 1] = new StringBuffer().append(this.score).toString();
							// Rewrites records 1, 2, 3 and 5 in place with the same layout the
							// constructor created; record 4, the player code, is left unchanged.
							try {
								final RecordStore rs;
								(rs = RecordStore.openRecordStore("score", true))
										.getNumRecords();
								ByteArrayOutputStream baos;
								DataOutputStream d;
								try {
									(d = new DataOutputStream(baos = new ByteArrayOutputStream())).writeUTF(this.playerName);
									d.close();
									baos.close();
									final byte[] bs;
									rs.setRecord(1, bs = baos.toByteArray(), 0, bs.length);
								} catch (IOException ex) {
								}
								final byte[] bytes;
								rs.setRecord(2, bytes = this.pin.getBytes(), 0, bytes.length);
								ByteArrayOutputStream baos2;
								DataOutputStream d2;
								try {
									d2 = new DataOutputStream(baos2 = new ByteArrayOutputStream());
									for (int l = 0; l < this.names.length; ++l) {
										d2.writeUTF(this.names[l]);
									}
									for (int i2 = 0; i2 < this.names.length; ++i2) {
										d2.writeUTF(this.scores[i2]);
									}
									d2.close();
									baos2.close();
									final byte[] bs2 = baos2.toByteArray();
									try {
										rs.setRecord(3, bs2, 0, bs2.length);
									} catch (RecordStoreNotOpenException ex2) {
									} catch (RecordStoreException ex3) {
									}
								} catch (IOException ex4) {
								}
								final byte[] lengths = new byte[(this.names.length << 1) + 3];
								lengths[0] = (byte) this.playerName.length();
								lengths[1] = (byte) this.pin.length();
								lengths[(this.names.length << 1) + 3 - 1] = (byte) String.valueOf(this.playerCode)
										.length();
								for (int j = 0; j < this.names.length; ++j) {
									lengths[2 + (j << 1)] = (byte) this.names[j].length();
									lengths[2 + (j << 1) + 1] = (byte) this.scores[j].length();
								}
								rs.setRecord(5, lengths, 0, lengths.length);
								rs.closeRecordStore();
							} catch (Exception ex5) {
							}
						} else {
							// not a top score: append it as an extra row
							++this.recordCount;
							// Each array is rebuilt one slot longer; the new last row, labelled
							// "Points", is held in memory only, and paint gives index 5 no rank
							// number.
							final String[] array = new String[this.names.length + 1];
							final String[] src = { "Points" };
							System.arraycopy(this.names, 0, array, 0, array.length - 1);
							System.arraycopy(src, 0, array, array.length - 1, 1);
							this.names = new String[array.length];
							System.arraycopy(array, 0, this.names, 0, array.length);
							final String[] array2 = new String[this.scores.length + 1];
							final String[] src2 = { String.valueOf(this.score) };
							System.arraycopy(this.scores, 0, array2, 0, array2.length - 1);
							System.arraycopy(src2, 0, array2, array2.length - 1, 1);
							this.scores = new String[array2.length];
							System.arraycopy(array2, 0, this.scores, 0, array2.length);
						}
						// Either branch returns to the local table after the score is handled.
						this.state = 0;
					}
				}
				// Fire opens the name form so the name can be changed before confirming.
				if (this.keyAction == Canvas.FIRE || this.keyAction == -5) {
					this.showNameEntry();
				}
				break;

			case 2:
			case 3: {
				boolean b = false;
				String downloadText = "";
				String s = null;
				boolean b2 = false;
				// On the first pass of an upload the SMS info text is fetched; it is split at its
				// first '|' into the service code and the number the SMS goes to, both trimmed.
				if (this.state == 2 && !this.smsSent) {
					try {
						if (this.useFreeSms) {
							s = this.downloadText(this.freeSmsPath);
						} else {
							s = this.downloadText(this.paySmsPath);
						}
					} catch (Exception ex12) {
						b2 = true;
					}
					// A download failure shows three error lines in state 4 and skips sending.
					if (b2) {
						this.rows = new String[3];
						this.rows[0] = "Network failure";
						this.rows[1] = "Check Settings";
						this.rows[2] = "Home and try!";
						this.resultOk = false;
						this.state = 4;
						break;
					}
					final int index = s.indexOf('|');
					final String substring = s.substring(0, index);
					final String substring2 = s.substring(index + 1);
					this.serviceCode = substring.trim();
					this.smsNumber = substring2.trim();
				}
				if (this.state == 2 && !this.smsSent) {
					// The SMS body is the service code, " 0*SCO", then player code, game id,
					// device model, score, URL-encoded name and pin, joined by '_'.
					this.smsText = new StringBuffer(String.valueOf(this.serviceCode)).append(" 0*SCO")
							.append("_").append(new String(new StringBuffer().append(this.playerCode).toString()))
							.append("_").append(new String(new StringBuffer().append(this.gameId).toString()))
							.append("_").append(this.deviceModel).append("_").append(new String(new StringBuffer().append(this.score).toString()))
							.append("_").append(this.urlEncode(this.playerName))
							.append("_").append(this.pin).toString();
					// smsSent becomes true only when sendSms reports the message was sent and the
					// connection closed.
					this.smsSent = this.sendSms();
				}
				// A query (state 3) skips the SMS and goes straight to the server request.
				if (this.state == 3) {
					this.smsSent = true;
				}
				if (this.smsSent) {
					try {
						// Form body such as "mc=1234567&score=35&gameid=120".
						this.queryString = new StringBuffer("mc=").append(new String(new StringBuffer().append(this.playerCode).toString())).append("&score=")
								.append(new String(new StringBuffer().append(this.score).toString())).append("&gameid=")
								.append(new String(new StringBuffer().append(this.gameId).toString())).toString();
						downloadText = this.postAndRead(this.downloadPath, this.queryString);
						b = false;
					} catch (Exception ex13) {
						b = true;
					}
					if (b) {
						this.rows = new String[3];
						this.rows[0] = "Network failure";
						this.rows[1] = "Check Settings";
						this.rows[2] = "Home and try!";
						this.resultOk = false;
						this.state = 4;
						break;
					}
					// On success the reply fills rows, and smsSent is cleared so the next upload
					// sends a new SMS.
					this.parseResponse(downloadText);
					this.resultOk = true;
					this.smsSent = false;
					this.state = 4;
					break;
				} else {
					// A failed send returns to the local table; the download-failure path has
					// already moved to state 4.
					if (!b2) {
						this.state = 0;
					}
					break;
				}
			}

			// Results screen; the page bound entryCount / rowsPerPage counts entries
			// 0..entryCount, e.g. entryCount 5 at 4 per page allows pages 0 and 1.
			case 4:
				if (this.keyCode == -7) {
					this.state = 0;
					this.removeLastRow();
				}
				if ((this.keyAction == Canvas.UP || this.keyAction == -1)
						&& this.pageIndex > 0) {
					--this.pageIndex;
				}
				if ((this.keyAction == Canvas.DOWN || this.keyAction == -2)
						&& this.pageIndex < this.entryCount / this.rowsPerPage) {
					++this.pageIndex;
				}
				break;

			// Fire, key code -6 or action -5 dismisses the notice and returns to the local table.
			case 8:
				if (this.keyAction == Canvas.FIRE || this.keyCode == -6
						|| this.keyAction == -5) {
					this.state = 0;
				}
				break;
			}
			// Clears the handled input so it is not applied again on the next tick.
			this.keyAction = 0;
			this.keyCode = 0;
			try {
				Thread.sleep(100L);
			} catch (Exception ex14) {
			}
		}
		ScoreCanvas.running = false;
	}

	/**
	 * Clears the screen and draws the view for the current state, then a double border. Row
	 * positions are offset from the top of the page, so row i appears at slot i - pageIndex *
	 * rowsPerPage.
	 */
	public final void paint(final Graphics g) {
		g.setColor(8623811);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight + 20);
		g.setColor(0);
		switch (this.state) {
		case 0: {
			g.setColor(13359346);
			g.drawString("Local", this.screenWidth / 2 - 1, 4, Graphics.TOP | Graphics.HCENTER);
			// Draws only rows on the current page, e.g. page 1 at 4 rows per page shows rows 4 to
			// 7, stopping at recordCount.
			for (int i = this.pageIndex * this.rowsPerPage; i < this.recordCount
					&& i < this.pageIndex * this.rowsPerPage + this.rowsPerPage; ++i) {
				g.setColor(13359346);
				g.fillRect(5, 37 + (i - this.pageIndex * this.rowsPerPage)
						* this.rowHeight, this.screenWidth - 10,
						this.rowHeight - 4);
				g.setColor(1191025);
				g.drawRect(5, 37 + (i - this.pageIndex * this.rowsPerPage)
						* this.rowHeight, this.screenWidth - 10,
						this.rowHeight - 4);
				g.setColor(0);
				// Index 5 is the row appended for an unranked score, so it gets no rank number.
				if (i != 5) {
					g.drawString(new StringBuffer().append(i + 1)
							.toString(), 8, 44
							+ (i - this.pageIndex * this.rowsPerPage)
							* this.rowHeight, Graphics.TOP | Graphics.LEFT);
				}
				g.setColor(0);
				g.drawString(this.names[i], this.screenWidth / 2 + 2, 39
						+ (i - this.pageIndex * this.rowsPerPage)
						* this.rowHeight, Graphics.TOP | Graphics.HCENTER);
				g.drawString(this.scores[i], this.screenWidth / 2 + 2, 39
						+ font.getHeight()
						+ (i - this.pageIndex * this.rowsPerPage)
						* this.rowHeight, Graphics.TOP | Graphics.HCENTER);
			}
			// The up arrow appears on any page after the first and the down arrow while later
			// pages remain, each bobbing with frame % 3.
			if (this.pageIndex > 0) {
				drawArrow(this.screenWidth / 2, 23 + this.frame % 3 + 5, g,
						true);
			}
			if (this.pageIndex < (this.recordCount - 1) / this.rowsPerPage) {
				drawArrow(this.screenWidth / 2, 41 + this.rowsPerPage
						* this.rowHeight - this.frame % 3, g, false);
			}
			drawButton(this.screenWidth - this.buttonWidth / 2 - 3,
					this.screenHeight - this.buttonHeight - 2, "Back", g);
			break;
		}

		case 1: {
			g.drawString("Score!", 20, 10, Graphics.TOP | Graphics.LEFT);
			g.drawString("5 to enter:", 20, 35, Graphics.TOP | Graphics.LEFT);
			drawButton(this.buttonWidth / 2 + 3, this.screenHeight
					- this.buttonHeight - 2, "Confirm", g);
			drawButton(this.screenWidth - this.buttonWidth / 2 - 3,
					this.screenHeight - this.buttonHeight - 2, "Cancel", g);
			g.setColor(16316664);
			g.fillRect(5, 20 + 2 * (font.getHeight() + 2),
					this.screenWidth - 10, font.getHeight() + 2);
			g.setColor(0);
			g.drawString(this.playerName, this.screenWidth / 2, 20 + 2
					* (font.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
			break;
		}

		case 2:
		case 3: {
			g.setColor(0);
			// state - 2 selects the title: 0 for an upload, 1 for a query.
			g.drawString(new String[] { "Uploading Score", "Query Scores" }[this.state - 2],
					this.screenWidth / 2, this.screenHeight / 2 - 30, Graphics.TOP | Graphics.HCENTER);
			g.drawString("Please wait...", this.screenWidth / 2,
					this.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			break;
		}

		case 4: {
			// After a network error rows holds exactly three message lines.
			if (!this.resultOk) {
				for (int j = 0; j < this.rows.length; ++j) {
					g.drawString(this.rows[j], this.screenWidth / 2,
							this.screenHeight / 2 - 50 + j * 20, Graphics.TOP | Graphics.HCENTER);
				}
			} else {
				g.setColor(13359346);
				g.drawString("Network Stand", this.screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
				// Showing results sets the unlock flag and stores byte 0 = 0 in "lxx" record 1;
				// this runs on every repaint while the results are visible.
				ScoreCanvas.unlocked = true;
				try {
					final RecordStore rs = RecordStore.openRecordStore("lxx", true);
					final byte[] bs = new byte[2];
					if (ScoreCanvas.unlocked) {
						bs[0] = 0;
					} else {
						bs[0] = 1;
					}
					bs[1] = 0;
					rs.setRecord(1, bs, 0, bs.length);
					rs.closeRecordStore();
				} catch (Exception ex) {
				}
				// Draws entries 0..entryCount, each reading its three consecutive slots of rows: a
				// left-aligned first field and two centred lines.
				for (int i = this.pageIndex * this.rowsPerPage; i < this.entryCount + 1
						&& i < this.pageIndex * this.rowsPerPage + this.rowsPerPage; ++i) {
					g.setColor(13359346);
					g.fillRect(5, 32 + (i - this.pageIndex * this.rowsPerPage)
							* this.rowHeight, this.screenWidth - 10,
							this.rowHeight - 4);
					g.setColor(1191025);
					g.drawRect(5, 32 + (i - this.pageIndex * this.rowsPerPage) * this.rowHeight, this.screenWidth - 10, this.rowHeight - 4);
					g.setColor(0);
					g.drawString(this.rows[i * 3], 8, 39 + (i - this.pageIndex * this.rowsPerPage) * this.rowHeight, Graphics.TOP | Graphics.LEFT);
					g.setColor(0);
					g.drawString(this.rows[i * 3 + 1], this.screenWidth / 2 + 2, 34 + (i - this.pageIndex * this.rowsPerPage) * this.rowHeight, Graphics.TOP | Graphics.HCENTER);
					g.drawString(this.rows[i * 3 + 2], this.screenWidth / 2 + 2, 34 + font.getHeight() + (i - this.pageIndex * this.rowsPerPage) * this.rowHeight, Graphics.TOP | Graphics.HCENTER);
				}
				if (this.pageIndex > 0) {
					drawArrow(this.screenWidth / 2, 23 + this.frame % 3, g, true);
				}
				if (this.pageIndex < this.entryCount / this.rowsPerPage) {
					drawArrow(this.screenWidth / 2, 36 + this.rowsPerPage
							* this.rowHeight - this.frame % 3, g, false);
				}
			}
			// The Back button is drawn in both the error and the results view.
			drawButton(this.screenWidth - this.buttonWidth / 2 - 3,
					this.screenHeight - this.buttonHeight - 2, "Back", g);
			break;
		}

		case 8: {
			g.setColor(0);
			g.drawString("Not Upload", this.screenWidth / 2,
					this.screenHeight / 2 - 30, Graphics.TOP | Graphics.HCENTER);
			g.drawString("Records", this.screenWidth / 2,
					this.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			drawButton(this.buttonWidth / 2 + 3, this.screenHeight
					- this.buttonHeight - 2, "Confirm", g);
			break;
		}
		}
		g.setColor(1191025);
		g.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
		g.drawRect(1, 1, this.screenWidth - 3, this.screenHeight - 3);
		g.setClip(0, 0, 176, 208);
		g.setColor(16711680);
	}

	/**
	 * Returns early when GameScreen.verifyString9() is true; otherwise stores the raw code and its
	 * game action for run to handle on the next tick.
	 */
	public final void keyPressed(final int keyCode) {
		if(GameScreen.verifyString9())return;
		this.keyAction = this.getGameAction(this.keyCode = keyCode);
	}

	/**
	 * Shortens both arrays by one, dropping the last row, only while more than the 5 persisted
	 * rows are present.
	 */
	private void removeLastRow() {
		if (this.recordCount > 5) {
			--this.recordCount;
			final String[] array = new String[this.names.length - 1];
			System.arraycopy(this.names, 0, array, 0, array.length);
			this.names = new String[array.length];
			System.arraycopy(array, 0, this.names, 0, array.length);
			final String[] array2 = new String[this.scores.length - 1];
			System.arraycopy(this.scores, 0, array2, 0, array2.length);
			this.scores = new String[array2.length];
			System.arraycopy(array2, 0, this.scores, 0, array2.length);
		}
	}

	/**
	 * Closes the input stream, output stream and connection in that order, setting each to null so
	 * later calls skip what is already closed.
	 */
	private void closeConnections() throws IOException {
		if (this.inStream != null) {
			this.inStream.close();
			this.inStream = null;
		}
		if (this.outStream != null) {
			this.outStream.close();
			this.outStream = null;
		}
		if (this.httpConn != null) {
			this.httpConn.close();
			this.httpConn = null;
		}
		if (this.httpConn != null) {
			this.httpConn.close();
			this.httpConn = null;
		}
	}

	/**
	 * Repeats openConnection while it reports a 302, each retry using the host taken from the
	 * Location header with the same path; exceptions from opening are swallowed. The reply is then
	 * read byte by byte into a fixed 1000-byte buffer, copied to an exact-size array and decoded
	 * as UTF-8. The finally block closes whatever streams and connection are still held.
	 */
	private String postAndRead(final String s, final String string) throws IOException {
		try {
			this.closeConnections();
		}
		catch (Exception ex) {
		}
		try {
			try {
				while (this.openConnection(s, string)) {
				}
			}
			catch (Exception ex2) {
			}
			if (this.state != 100) {
				final byte[] array;
				int index;
				int read;
				for (index = 0, array = new byte[1000]; (read = this.inStream.read()) != -1; ++index) {
					array[index] = (byte) read;
				}
				final byte[] array2 = new byte[index];
				for (int i = 0; i < array2.length; ++i) {
					array2[i] = array[i];
				}
				final String s2 = new String(array2, 0, index, "UTF-8");
				return s2;
			}
			return " ";
		}
		finally {
			if (this.outStream != null) {
				this.outStream.close();
			}
			if (this.inStream != null) {
				this.inStream.close();
			}
			if (this.httpConn != null) {
				this.httpConn.close();
			}
		}
	}

	/**
	 * Sends a form-encoded POST with body string to path s, opening the response stream before it
	 * checks the status. It returns true only on a 302, after updating host, which tells
	 * postAndRead to retry.
	 */
	private boolean openConnection(final String s, final String string) throws IOException {
		try {
			this.closeConnections();
		}
		catch (Exception ex) {
		}
		if (this.useLocalServer) {
			// route through the proxy at 10.0.0.172, naming the real host in a header
			(this.httpConn = (HttpConnection) Connector.open(new StringBuffer("http://10.0.0.172:80").append(s)
					.toString())).setRequestMethod("POST");
			this.httpConn.setRequestProperty("X-Online-Host", this.host);
		} else {
			(this.httpConn = (HttpConnection) Connector.open(new StringBuffer("http://").append(this.host)
					.append(s).toString())).setRequestMethod("POST");
		}
		this.httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		this.httpConn.setRequestProperty("Connection", "close");
		this.httpConn.setRequestProperty("Pragma", "no-cache");
		this.outStream = this.httpConn.openOutputStream();
		this.outStream.write(string.getBytes());
		this.inStream = this.httpConn.openInputStream();
		int index;
		if ((index = this.httpConn.getResponseCode()) == 302) {
			// redirect: take the new host from the Location header and retry
			this.redirectUrl = this.httpConn.getHeaderField("Location").trim();
			this.host = this.redirectUrl.substring(0, 7);
			this.host = this.redirectUrl.substring(7, this.redirectUrl.length());
			index = this.host.indexOf("/");
			this.host = this.redirectUrl.substring(7, index + 7);
			this.redirectUrl = this.redirectUrl.substring(index + 7, this.redirectUrl.length());
			return true;
		}
		return false;
	}

	private boolean sendSms() {
		boolean b = true;
		final String address = new StringBuffer("sms://").append(this.smsNumber).toString();
		MessageConnection messageConnection = null;
		try {
			final TextMessage message;
			(message = (TextMessage) (messageConnection = (MessageConnection) Connector.open(address)).newMessage("text")).setAddress(address);
			message.setPayloadText(this.smsText);
			messageConnection.send(message);
		} catch (Throwable t) {
			b = false;
		}
		if (messageConnection != null) {
			try {
				messageConnection.close();
			} catch (IOException ex) {
				b = false;
			}
		}
		return b;
	}

	/**
	 * In commandState 1 Confirm validates and saves the typed name and Cancel just returns to the
	 * canvas. Both paths drop the form reference once the canvas is shown again.
	 */
	public final void commandAction(final Command command,
			final Displayable displayable) {
		switch (this.commandState) {
		case 1: {
			if (command == this.confirmCommand) {
				final String name = this.nameField.getString();
				boolean valid = true;
				int length = 0;
				if (name.length() == 0) {
					valid = false;
				}
				// printable ASCII counts as one character, anything else as two
				for (int i = 0; i < name.length(); ++i) {
					final char ch;
					if ((ch = name.charAt(i)) >= '!' && ch <= '~') {
						++length;
					} else {
						length += 2;
					}
				}
				// Weighted length over 8 is rejected: "abcdefgh" scores 8 and passes, while five
				// two-weight characters score 10 and fail; an empty name also fails.
				if (length > 8) {
					valid = false;
				}
				if (!valid) {
					final Alert alert;
					(alert = new Alert("Error!", "No more than 8 characters",
							null, null)).setTimeout(2000);
					this.display.setCurrent(alert);
				}
				if (!valid) {
					return;
				}
				// The saved name is trimmed; it takes effect on the next Confirm in state 1.
				this.playerName = this.nameField.getString().trim();
				this.display.setCurrent(this);
				this.nameForm = null;
				return;
			} else if (command == this.cancelCommand) {
				this.display.setCurrent(this);
				this.nameForm = null;
				return;
			}
			break;
		}

		case 2: {
			if (command == this.confirmCommand) {
				((TextField) null).getString();
				this.display.setCurrent(this);
				this.nameForm = null;
				return;
			}
			if (command == this.cancelCommand) {
				this.display.setCurrent(this);
				this.nameForm = null;
				break;
			}
			break;
		}
		}
	}

	/**
	 * Builds the name form with an 8-character field prefilled with the current name, plus help
	 * text and both commands. commandState is set to 1 first so commandAction applies the name
	 * check.
	 */
	private void showNameEntry() {
		this.nameField = new TextField("Name:", this.playerName, 8, TextField.ANY);
		(this.nameForm = new Form("Enter name")).append(this.nameField);
		this.nameForm.append("姓名是由英文字符和数字或中文组成，英文数字不超过8个字符，中文不超过4个字符。\n");
		this.nameForm.addCommand(this.confirmCommand);
		this.nameForm.addCommand(this.cancelCommand);
		this.commandState = 1;
		this.display.setCurrent(this.nameForm);
		this.nameForm.setCommandListener(this);
	}

	/**
	 * Printable ASCII from '!' to '~' passes through unchanged, including '%' and '&'; every other
	 * character becomes three percent-encoded bytes in the three-byte UTF-8 layout. U+4E2D gives
	 * 0xE4, 0xB8, 0xAD, so "%E4%B8%AD". Characters below U+0800 also get three bytes, e.g. a space
	 * becomes "%E0%80%A0".
	 */
	private String urlEncode(final String s) {
		String s2 = "";
		final char[] source = s.toCharArray();
		for (int i = 0; i < source.length; ++i) {
			if (source[i] >= '!' && source[i] <= '~') {
				s2 = new StringBuffer(String.valueOf(s2)).append(source[i]).toString();
			} else {
				// percent-encode the character as a three-byte UTF-8 sequence
				final StringBuffer sb = new StringBuffer(String.valueOf(s2));
				final char c = source[i];
				String string = "";
				// n9 is the lead byte with the top 4 bits, n8 carries the middle 6 bits and n7 the
				// low 6 bits; each is written as two hex digits after '%'.
				final int n7 = 0x80 | c & 0x3F;
				final int n8 = 0x80 | c >> 6 & 0x3F;
				final int n9 = 0xE0 | c >> 12 & 0xF;
				string = new StringBuffer(String.valueOf(string)).append('%').append(toHexDigit(n9 >> 4)).toString();
				string = new StringBuffer(String.valueOf(string)).append(toHexDigit(n9 & 0xF)).append('%').toString();
				string = new StringBuffer(String.valueOf(string)).append(toHexDigit(n8 >> 4)).toString();
				string = new StringBuffer(String.valueOf(string)).append(toHexDigit(n8 & 0xF)).append('%').toString();
				string = new StringBuffer(String.valueOf(string)).append(toHexDigit(n7 >> 4)).toString();
				string = new StringBuffer(String.valueOf(string))
						.append(toHexDigit(n7 & 0xF)).toString();
				s2 = sb.append(string).toString();
			}
		}
		return s2;
	}

	/**
	 * Maps n % 16 to one uppercase hex digit, e.g. 14 gives "E". A negative n matches no case and
	 * returns an empty string; callers pass 0 to 15.
	 */
	private static String toHexDigit(final int n) {
		String string = "";
		switch (n % 16) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9: {
			string = new StringBuffer(String.valueOf(string)).append(n % 16).toString();
			break;
		}

		case 10: {
			string = new StringBuffer(String.valueOf(string)).append('A').toString();
			break;
		}

		case 11: {
			string = new StringBuffer(String.valueOf(string)).append('B').toString();
			break;
		}

		case 12: {
			string = new StringBuffer(String.valueOf(string)).append('C').toString();
			break;
		}

		case 13: {
			string = new StringBuffer(String.valueOf(string)).append('D').toString();
			break;
		}

		case 14: {
			string = new StringBuffer(String.valueOf(string)).append('E').toString();
			break;
		}

		case 15: {
			string = new StringBuffer(String.valueOf(string)).append('F').toString();
			break;
		}
		}
		return string;
	}

	/**
	 * Draws a 4-row triangle 1, 3, 3 and 5 px wide with its tip at (x, y); an up arrow widens
	 * downward from the tip and a down arrow widens upward.
	 */
	private static void drawArrow(final int x, final int y, final Graphics graphics, final boolean up) {
		if (up) {
			graphics.fillRect(x, y, 1, 1);
			graphics.fillRect(x - 1, y + 1, 3, 1);
			graphics.fillRect(x - 1, y + 2, 3, 1);
			graphics.fillRect(x - 2, y + 3, 5, 1);
		} else {
			graphics.fillRect(x, y, 1, 1);
			graphics.fillRect(x - 1, y - 1, 3, 1);
			graphics.fillRect(x - 1, y - 2, 3, 1);
			graphics.fillRect(x - 2, y - 3, 5, 1);
		}
	}

	/**
	 * Draws a filled box with an outline one pixel higher and the label centred at x. The box
	 * width is always buttonWidth, which is sized to "Back", whatever the label.
	 */
	private void drawButton(final int x, final int y, final String label, final Graphics graphics) {
		graphics.setColor(1191025);
		graphics.fillRect(x - font.stringWidth(label) / 2 - 1, y - 1, this.buttonWidth, this.buttonHeight);
		graphics.setColor(16777215);
		graphics.drawRect(x - font.stringWidth(label) / 2 - 1, y - 2, this.buttonWidth, this.buttonHeight);
		graphics.drawString(label, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Returns early when GameScreen.verifyString9() is true. Otherwise it scans the reply once,
	 * counting colons (up to 3) and '|' characters and skipping "P?:" and "R?:" markers. Before
	 * the third colon, characters go to s2 (colon 1, pipe 1), s3 (colon 2, pipe 1) or s4 (colon 2,
	 * pipe 2), leaving out separators, 'P', 'T' and line breaks. After the third colon everything
	 * except line breaks goes to s5, unless a "P?:" marker was seen.
	 */
	private void parseResponse(final String s) {
		if(GameScreen.verifyString9())return;
		if (s.length() == 0) {
			return;
		}
		final char[] array = s.toCharArray();
		int n = 0;
		int n2 = 0;
		String s2 = "";
		String s3 = "";
		String s4 = "";
		String s5 = "";
		boolean b = false;
		for (int i = 0; i < array.length; ++i) {
			if (array[i] == 'P' && array[i + 2] == ':') {
				b = true;
				i += 3;
			}
			if (array[i] == 'R' && array[i + 2] == ':') {
				i += 3;
			}
			if (array[i] == ':' && n < 3 && ++n == 3) {
				++i;
			}
			if (array[i] == '|') {
				++n2;
			}
			if (array[i] != '|' && array[i] != ':' && array[i] != 'P'
					&& array[i] != 'T' && array[i] != '\n'
					&& array[i] != '\r') {
				if (n == 1 && n2 == 1) {
					s2 = new StringBuffer(String.valueOf(s2)).append(array[i]).toString();
				}
				if (n == 2 && n2 == 1) {
					s3 = new StringBuffer(String.valueOf(s3)).append(array[i]).toString();
				}
				if (n == 2 && n2 == 2) {
					s4 = new StringBuffer(String.valueOf(s4)).append(array[i]).toString();
				}
			}
			if (!b && n == 3 && array[i] != '\n' && array[i] != '\r') {
				s5 = new StringBuffer(String.valueOf(s5)).append(array[i]).toString();
			}
		}
		// 20 slots hold at most six three-slot entries, i.e. five server entries plus the summary
		// entry.
		this.rows = new String[this.rowLimit << 2];
		if (s5.length() != 0) {
			int indexOf = s5.indexOf('|');
			int n3 = 0;
			// Splits s5 on '|' into consecutive slots; text after the last '|' is not stored.
			// "1|Ann|90|2|Bob|80|" fills slots 0 to 5 and ends with n3 = 5, so entryCount = 5 / 3
			// = 1.
			while (indexOf < s5.length()) {
				this.rows[n3] = s5.substring(0, indexOf);
				if ((indexOf = (s5 = s5.substring(indexOf + 1)).indexOf('|')) == -1) {
					break;
				}
				++n3;
			}
			this.entryCount = n3 / 3;
			// Adds one summary entry after the last server entry, which is why paint draws entries
			// up to entryCount: the upload shows the ranking from s4, the query shows the highest
			// score s2 and rank s3.
			if (this.state == 2) {
				this.rows[(++this.entryCount) * 3] = "";
				this.rows[this.entryCount * 3 + 1] = "Ranking";
				this.rows[this.entryCount * 3 + 2] = new StringBuffer("First").append(s4).toString();
			}
			if (this.state == 3) {
				this.rows[(++this.entryCount) * 3] = "";
				this.rows[this.entryCount * 3 + 1] = new StringBuffer("Highest Score:").append(s2).toString();
				this.rows[this.entryCount * 3 + 2] = new StringBuffer("Highest Rank:").append(s3).toString();
			}
		} else {
			// Without list data a single "No players" entry is shown and entryCount is 0.
			this.rows[0] = " ";
			this.rows[1] = "No players";
			this.entryCount = 0;
			this.rows[2] = "Results.";
		}
		s2.substring(0);
		s3.substring(0);
		s4.substring(0);
	}

	/**
	 * Fetches a text file with the connection's default request method, through the proxy when
	 * useLocalServer is set. The reply is read into a fixed 1000-byte buffer and decoded with the
	 * platform default charset, and the finally block closes both streams and the connection.
	 */
	private String downloadText(final String s) throws IOException {
		HttpConnection httpConnection = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			if (this.useLocalServer) {
				(httpConnection = (HttpConnection) Connector.open(new StringBuffer("http://10.0.0.172:80").append(s)
						.toString())).setRequestProperty("X-Online-Host",
						"www.scoreserver.example:80");
			} else {
				httpConnection = (HttpConnection) Connector.open(new StringBuffer("www.scoreserver.example:80").append(s)
						.toString());
			}
			outputStream = httpConnection.openOutputStream();
			inputStream = httpConnection.openInputStream();
			httpConnection.getResponseCode();
			httpConnection.getType();
			final byte[] array;
			int n;
			int read;
			for (n = 0, array = new byte[1000]; (read = inputStream.read()) != -1; ++n) {
				array[n] = (byte) read;
			}
			final byte[] array2 = new byte[n];
			for (int i = 0; i < array2.length; ++i) {
				array2[i] = array[i];
			}
			final String s2 = new String(array2);
			final String substring = s2.substring(0, n);
			return substring;
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			if (httpConnection != null) {
				httpConnection.close();
			}
		}
	}
}
