/*
 * Runs a loopback TCP server on its own thread that reads CR-terminated AT command lines from one
 * local client at a time and answers each line on the same socket. Every line is checked against a
 * whitelist. A matched command gets a canned reply from a parallel table, a reply computed here
 * (clock read or set, model, serial number, app install, backup and restore), or is handed to the
 * radio interface, whose answer comes back through a Handler and is reformatted. The whitelist and
 * reply tables share indices that are looked up when the thread starts. The backup path binds a
 * service asynchronously and holds one pending command until the connection callback replays it.
 */
package com.htc.android.psclient;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.android.internal.telephony.Phone;
import com.android.internal.util.HexDump;
import com.htc.android.psclient.common.PSCommon;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

/**
 * One instance owns one listener thread, one server socket and at most one live client socket;
 * mClient is shared between the read loop and sendResponseToObex, which clears it when a write
 * fails.
 */
public class ObexAtCommandService
{
	private static final String LOG_TAG = "OBEXat";

	private static final boolean DBG = true;
	private static final boolean DBG_DETAIL = false;

	private Context mContext;

	/**
	 * Set at the start of listenObexPort from ro.kernel.qemu; when true, every whitelisted command
	 * without its own branch is answered from fakeResponse and none reaches the radio interface.
	 */
	private boolean mRunInEmulator;
	private static final int EMULATOR_ATCOMMAND_DELAY_RESPONSE_MSEC = 0;

	//
	// This flag is for controlling to support time zone or not in CCLK command. 
	// If this flag is false Device will reject CCLK commands carrying a time zone.
	//
	private static final boolean CONFIG__SUPPORT_TIME_ZONE_IN_CCLK_COMMAND = true;

	private static final boolean CONFIG__SUPPORT_SET_TIME_ZONE_IN_CCLK_COMMAND = false;

	private static final int CLIENT_PORT_NUMBER_MIN = 35001;
	private static final int CLIENT_PORT_NUMBER_MAX = 35015;
	private static final int SERVICE_PORT_NUMBER = 7890;
	/**
	 * While false, the client's source port is not checked against the CLIENT_PORT_NUMBER_MIN..MAX
	 * range; the loopback address test still applies.
	 */
	private static final boolean VALIDATE_CLIENT_PORT = false;

	/**
	 * Set false when the listener starts and set true again after it has closed its sockets and
	 * broadcast the stopped status.
	 */
	public static boolean ATCmdFinished = true;

	private ServerSocket mServer;
	private Socket mClient;
	private Thread mServerThread;

	/**
	 * Read once per accepted client; stopATCommandServer sets it and closes the server socket, so
	 * a blocked accept throws and the loop ends through the catch block.
	 */
	private boolean mStop = false;

	private final static char[] ATcommandCRLF = {'\r', '\n'};
	private final static char ATcommandBACKSPACE = '\b';
	private static final char ATcommandCR = '\r';
	private static final char ATcommandLF = '\n';
	/**
	 * Cap and step, in characters, for growing the line buffer when a line that starts as a backup
	 * or restore command fills it.
	 */
	private static final int mInputBufferEnlargeMax = 2000;
	private static final int mInputBufferEnlargeStep = 50;

	private static final String okResponse = "\r\nOK\r\n";
	private static final String errorResponse = "\r\nERROR\r\n";
	/**
	 * Sent for any line that indexPermittedAtCommand cannot map to a whitelist entry.
	 */
	private static final String commandNotAllowedResponse = "\r\n+CME ERROR: 3\r\n";

	/**
	 * Matching uppercases the line first, so entries are written in upper case. Most entries must
	 * match exactly, but the CCLK write entry serves as a template up to its opening quote, and
	 * the BACKUP, RESTORE and HTCAPPINST entries match as prefixes. The position of each entry is
	 * its index into performFakeResponse and fakeResponse, so all three arrays must be edited
	 * together.
	 */
	private static final String[] permittedAtCommand = 
	{
		"AT*",
		"ATE0",
		"ATE1",
		"AT+CMEE?",
		"AT+CMEE=?",
		"AT+CFUN?",
		"AT+CFUN=?",
		"AT+CGMM",
		"AT+CGMM=?",
		"AT+CGMR",
		"AT+CGMR=?",
		"AT+CGMI",
		"AT+CGMI=?",
		"AT+GMM",
		"AT+GMM=?",
		"AT+GMR",
		"AT+GMR=?",
		"AT+GMI",
		"AT+GMI=?",
		"AT+CGSN",
		"AT+CGSN=?",
		"AT+CPIN?",
		"AT+CPIN=?",
		"AT+CCLK?",
		"AT+CCLK=\"yy/MM/dd,HH:mm:ss+zz\"",
		"AT+CCLK=?",
		"AT+CPROT=0",
		"AT+CPROT=?",
		"AT+HTCBR?",

		/*For hidden feature of PC sync backup*/
		"AT+HTCBR=BACKUP,",
		"AT+HTCBR=RESTORE,",
		"AT+HTCBR=STATUS",

		/*For hidden feature of PC sync app install*/
		"AT+HTCAPPINST=",
	};
	
	/**
	 * True means the reply is taken from fakeResponse on a real device, and false means the line
	 * is forwarded with sendCommandToRIL. Entries that have their own branch in
	 * processCommandAndSendToRIL are decided before this flag is read.
	 */
	private final static boolean[] performFakeResponse =
	{
		true,  // AT*
		false, // ATE0
		false, // ATE1
		true,  // AT+CMEE?
		true,  // AT+CMEE=?
		true,  // AT+CFUN?
		true,  // AT+CFUN=?
		true,  // AT+CGMM
		false, // AT+CGMM=?
		true,  // AT+CGMR
		false, // AT+CGMR=?
		true,  // AT+CGMI
		false, // AT+CGMI=?
		true,  // AT+GMM
		false, // AT+GMM=?
		true,  // AT+GMR
		false, // AT+GMR=?
		true,  // AT+GMI
		false, // AT+GMI=?
		true,  // AT+CGSN
		false, // AT+CGSN=?
		true,  // AT+CPIN?
		false, // AT+CPIN=?
		true,  // AT+CCLK?
		true,  // AT+CCLK=\"yy/MM/dd,HH:mm:ss+zz\"
		true,  // AT+CCLK=?
		true,  // AT+CPROT=0
		true,  // AT+CPROT=?
		true,  // AT+HTCBR?
		true,  // AT+HTCBR=BACKUP
		true,  // AT+HTCBR=RESTORE
		false, // AT+HTCBR=STATUS
		true,  // AT+HTCAPPINST=
	};

	/**
	 * A null entry makes processResponseAndSendToObex send nothing. The CGSN entry is used as is
	 * only in the emulator; on a device the serial number property replaces it.
	 */
	private final static String[] fakeResponse =
	{
		"*\r\nE\r\n+CMEE\r\n+CFUN\r\n+CGMM\r\n+CGMR\r\n+CGMI\r\n+GMM\r\n+GMR\r\n+GMI\r\n+CGSN\r\n+CPIN\r\n+CCLK\r\n+CPROT\r\n+HTCBR\r\n" + okResponse, // AT*
		okResponse, // ATE0
		okResponse, // ATE1
		"+CMEE: 1\r\n" + okResponse, // AT+CMEE?
		"+CMEE: (0,1,2)\r\n" + okResponse, // AT+CMEE=?
		"+CFUN: 1\r\n" + okResponse, // AT+CFUN?
		"+CFUN: (0-1,4-7),(0-1)\r\n" + okResponse, // AT+CFUN=?
		"HTC\r\n" + okResponse, // AT+CGMM
		okResponse, // AT+CGMM=?
		"HTC\r\n" + okResponse, // AT+CGMR
		okResponse, // AT+CGMR=?
		"HTC\r\n" + okResponse, // AT+CGMI
		okResponse, // AT+CGMI=?
		"HTC\r\n" + okResponse, // AT+GMM
		okResponse, // AT+GMM=?
		"HTC\r\n" + okResponse, // AT+GMR
		okResponse, // AT+GMR=?
		"HTC\r\n" + okResponse, // AT+GMI
		okResponse, // AT+GMI=?
		"emulator-5554\r\n" + okResponse, // AT+CGSN
		okResponse, // AT+CGSN=?
		"+CPIN: READY\r\n" + okResponse, // AT+CPIN?
		okResponse, // AT+CPIN=?
		null, // AT+CCLK?
		null, // AT+CCLK=\"yy/MM/dd,HH:mm:ss+zz\"
		"+CCLK: \"yy/MM/dd,HH:mm:ss\"\r\n" + okResponse, // AT+CCLK=?
		"\r\nCONNECT\r\n", // AT+CPROT=0
		okResponse, // AT+CPROT=?
		"+HTCBR: READY\r\n" + okResponse, // AT+HTCBR?
		null, // AT+HTCBR=BACKUP
		null, // AT+HTCBR=RESTORE
		null, // AT+HTCBR=STATUS
		okResponse, // AT+HTCAPPINST=
	};

	/**
	 * Indices into permittedAtCommand found at listener start; -1 means not found and matches no
	 * command index. The _Pending index, together with permittedBackupAtCommand_Pending, holds the
	 * one backup or restore command waiting for the service binding.
	 */
	private int indexQueryAtCommand_CGSN = -1;
	private int indexQueryAtCommand_CCLK = -1;
	private int indexWrittenAtCommand_CCLK = -1;
	private int indexBackupAtCommand_Backup = -1;
	private int indexBackupAtCommand_Restore = -1;
	private int indexBackupAtCommand_Status = -1;
	private int indexBackupAtCommand_Pending = -1;

	// AT+CPIN=?
	private String permittedQueryAtCommand_CPIN = "AT+CPIN=?";
	private int indexQueryAtCommand_CPIN = -1;

	// AT+CPIN?
	private String permittedQueryStatusAtCommand_CPIN = "AT+CPIN?";
	private int indexQueryStatusAtCommand_CPIN = -1;

	// AT+CGMM
	private String permittedQueryAtCommand_CGMM = "AT+CGMM";
	private int indexQueryAtCommand_CGMM = -1;

	// AT+HTCAPPINST=
	private String permittedQueryAtCommand_HTCAPPINST = "AT+HTCAPPINST=";
	private int indexQueryAtCommand_HTCAPPINST = -1;

	private static final String permittedBackupAtCommand_Backup  = "AT+HTCBR=BACKUP,";
	private static final String permittedBackupAtCommand_Restore = "AT+HTCBR=RESTORE,";
	private static final String permittedBackupAtCommand_Status  = "AT+HTCBR=STATUS";
	private static final String permittedBackupAtCommand_EndOfOperation = "END";
	private String permittedBackupAtCommand_Pending = null;

	/**
	 * Non-null from onServiceConnected until detachBackupManager; dispatchBackupCommand binds
	 * first when it is null.
	 */
	private BackupManager mBMService = null;
	private ServiceConnection mBMServiceConnection = null;

	private Phone mPhone;

	private static final String permittedQueryAtCommand_CGSN = "AT+CGSN";
	private static final String permittedQueryAtCommand_CCLK = "AT+CCLK?";
	private static final String permittedWrittenAtCommand_CCLK = "AT+CCLK=\"yy/MM/dd,HH:mm:ss+zz\"";
	private static final String INST_APK = "apk";
	private static final String INST_JAD = "jad";
	private static final String INST_JAR = "jar";

	/**
	 * The what value of messages carrying a radio reply, routed by mObexHandler to
	 * getResponseFromRIL.
	 */
	private static final int EVENT_ATCOMMAND_RESPONSE = 1;
	private static final int EVENT_EMULATOR_ATCOMMAND_DELAY_RESPONSE = 2;

	/**
	 * The Handler is created on the calling thread, so that thread needs a Looper, and radio
	 * replies are handled there rather than on the listener thread. The Handler is built before
	 * the thread starts, so sendCommandToRIL always finds mObexHandler set.
	 */
	public ObexAtCommandService(Context context)
	{
		mContext = context;

		// The handler to handle events sent from RIL
		mObexHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case EVENT_ATCOMMAND_RESPONSE:
						getResponseFromRIL((AsyncResult)msg.obj);
						break;
					default:
						break;
					}
				}};

		// Listen AT Command Port Thread
		mServerThread =  
			new Thread(("PCSyncATCommandServer"))
		{
			public void run() {
				listenObexPort(SERVICE_PORT_NUMBER);
			}
		};
		mServerThread.start();
	}

	/**
	 * Runs on the listener thread until mStop is seen or any exception escapes. It resolves the
	 * index fields, then serves one accepted client at a time, reading lines until the peer
	 * closes, a read fails, or a failed write clears mClient.
	 */
	private void listenObexPort(int port)
	{
		ATCmdFinished = false;

			int i;

		// Emulator detection is repeated on every start of the listener, not once at construction.
		mRunInEmulator = SystemProperties.get("ro.kernel.qemu").equals("1");
		// The initial line buffer holds 10000 characters; longer lines are cut, as described in
		// readAtCommandLine.
		int maxLengthAtCommand = 10000;

		// Each index keeps the first matching position; the HTCAPPINST index uses a prefix test,
		// which matches the single entry "AT+HTCAPPINST=".
		for (i = 0; i < permittedAtCommand.length; i += 1) {
			if ((indexQueryAtCommand_CGSN < 0) && (permittedAtCommand[i].compareTo(permittedQueryAtCommand_CGSN) == 0)) {
				indexQueryAtCommand_CGSN = i;
			}
			if ((indexQueryAtCommand_CCLK < 0) && (permittedAtCommand[i].compareTo(permittedQueryAtCommand_CCLK) == 0)) {
				indexQueryAtCommand_CCLK = i;
			}
			if ((indexWrittenAtCommand_CCLK < 0) && (permittedAtCommand[i].compareTo(permittedWrittenAtCommand_CCLK) == 0)) {
				indexWrittenAtCommand_CCLK = i;
			}
			if ((indexBackupAtCommand_Backup < 0) && (permittedAtCommand[i].compareTo(permittedBackupAtCommand_Backup) == 0)) {
				indexBackupAtCommand_Backup = i;
			}
			if ((indexBackupAtCommand_Restore < 0) && (permittedAtCommand[i].compareTo(permittedBackupAtCommand_Restore) == 0)) {
				indexBackupAtCommand_Restore = i;
			}
			if ((indexBackupAtCommand_Status < 0) && (permittedAtCommand[i].compareTo(permittedBackupAtCommand_Status) == 0)) {
				indexBackupAtCommand_Status = i;
			}
			if ((indexQueryAtCommand_CPIN < 0) && (permittedAtCommand[i].compareTo(permittedQueryAtCommand_CPIN) == 0)) {
				indexQueryAtCommand_CPIN = i;
			}
			if ((indexQueryStatusAtCommand_CPIN < 0) && (permittedAtCommand[i].compareTo(permittedQueryStatusAtCommand_CPIN) == 0)) {
				indexQueryStatusAtCommand_CPIN = i;
			}
			if ((indexQueryAtCommand_CGMM < 0) && (permittedAtCommand[i].compareTo(permittedQueryAtCommand_CGMM) == 0)) {
				indexQueryAtCommand_CGMM = i;
			}

			if ((indexQueryAtCommand_HTCAPPINST < 0) && (prefixMatchHTCAPPINST(permittedAtCommand[i]))) {
				indexQueryAtCommand_HTCAPPINST = i;
			}
		}

		try {
			mStop = false;
			// Started status is broadcast before the socket is bound; if binding fails, the catch
			// and finally blocks broadcast the stopped status right after.
			broadcastStartUpStatus(true);
			// Backlog of 3 pending connections; further clients queue only while one is being
			// served.
			mServer = new ServerSocket(port, 3);

			while (mStop == false) { // receive loop
				if (PSCommon.debug) Log.i(LOG_TAG, "port listener started");
				// Blocks until a client connects; closing mServer from stopATCommandServer makes
				// this throw, which ends the server.
				mClient = mServer.accept();

				if (PSCommon.debug) Log.i(LOG_TAG, "client accepted");

				if (mClient != null) { // receive loop
					boolean acceptThisClient = true;
					if (VALIDATE_CLIENT_PORT) {
						acceptThisClient = (CLIENT_PORT_NUMBER_MIN <= mClient.getPort()) && 
							(mClient.getPort() <= CLIENT_PORT_NUMBER_MAX);
					}
					// only local clients are served
					if (acceptThisClient) {
						// The comparison is against the IPv4 loopback address only, so a client
						// reaching the port as IPv6 ::1 is closed without any reply.
						acceptThisClient = mClient.getInetAddress().equals(InetAddress.getByName("127.0.0.1"));
					}

					if (acceptThisClient) {
						// Nagle's algorithm is turned off so short replies go out at once instead
						// of waiting to be merged.
						mClient.setTcpNoDelay(true);
						InputStream feed = mClient.getInputStream();
						// A null line means end of stream or a read error, and ends the inner loop
						// for this client.
						String request = readAtCommandLine(feed, maxLengthAtCommand);
						while (request != null) {
							if (PSCommon.debug) Log.d(LOG_TAG, "command: " + request);
							if (request.length() > 0) {
								getCommandFromObex(request);
							}
							// The next line is read only while mClient is set, because
							// sendResponseToObex nulls it after a failed write and closes the
							// socket.
							request = null;
							if (mClient != null) {
								request = readAtCommandLine(feed, maxLengthAtCommand);
							}
						}
						if (PSCommon.debug) Log.i(LOG_TAG, "client disconnected");
					} else if (PSCommon.debug) {
						Log.i(LOG_TAG, "client from port : " + mClient.getPort());
					}
					// a failed answer has closed and dropped the client already
					if (mClient != null) {
						if (!mClient.isInputShutdown()) {
							mClient.shutdownInput();
						}
						if (!mClient.isOutputShutdown()) {
							mClient.shutdownOutput();
						}
						mClient.close();
					}
					mClient = null;
				}
			} // receive loop

		} catch (Exception e) {
			if (PSCommon.debug) Log.e(LOG_TAG, "AT-command handler thread error " + e);
			detachBackupManager();
			clearPendingBackupCommand();
		} finally {
			if (PSCommon.debug) Log.i(LOG_TAG, "Shutdown AT Command Handler.");

			if (mClient != null) {
				try {
					if (!mClient.isInputShutdown()) {
						mClient.shutdownInput();
					}
					if (!mClient.isOutputShutdown()) {
						mClient.shutdownOutput();
					}
					mClient.close();
				} catch (IOException e) {
					if (PSCommon.debug) Log.d(LOG_TAG, "ClientSocket close error. " + e);
				}
			}
			if (mServer != null) {
				try {
					mServer.close();
				} catch (IOException e) {
					if (PSCommon.debug) Log.d(LOG_TAG, "ServerSocket close error. " + e);
				}
			}
						
			broadcastStartUpStatus(false);
		}

		ATCmdFinished = true;
	}

	public void getCommandFromObex(String request)
	{
		processCommandAndSendToRIL(request);
	}

	/**
	 * Encodes with the platform default charset. On any write error, including a null mClient, it
	 * closes the socket and nulls mClient, which stops the read loop in listenObexPort after the
	 * current line.
	 */
	public void sendResponseToObex(String response)
	{
		try
		{
			if (PSCommon.debug) Log.d(LOG_TAG, "Output To client : " + response);
			byte data[] = response.getBytes();
			mClient.getOutputStream().write(data);
		} catch (Exception e) {
			if (PSCommon.debug) Log.e(LOG_TAG, "error sending message to user " + e);
			try {
				mClient.close();
			} catch (Exception ce) {
			}
			mClient = null;
		}

	}

	/**
	 * Reads one byte at a time until a CR and returns the text before it, without the CR. It
	 * returns null on end of stream or a read error. Backspace removes the last stored character.
	 */
	private String readAtCommandLine(InputStream feed, int maxLengthAtCommand)
	{
		//
		// At first, input buffer should be large enough to hold all at-command string
		// So that we can get the whole commad line easy
		//
		char[] inputStringBuffer = new char [maxLengthAtCommand+1];
 
		byte[] inputDataBuffer = new byte[1];
		int enlargedStringBufferLength = maxLengthAtCommand;
		int inputPos = 0;
		int filledPos = 0;
		boolean endOfInput = false;
		boolean commandInBufferChecked = false;
		int commandBackupIndex = -1;

		do
		{
			boolean skipLeadingSpace = false;
			int len;
			try
			{
				len = feed.read(inputDataBuffer, 0, 1);
			}
			catch (Exception e)
			{
				if (PSCommon.debug) Log.e(LOG_TAG, "Socket read error " + e);
				return null;
			}
			if (len < 0)
			{
				return null; // indicate line-reading error
			}

			// Masking with 0xff maps bytes 0x80..0xff to chars 128..255 instead of negative
			// values.
			inputStringBuffer[filledPos] = (char) (inputDataBuffer[0] & 0x00ff);
			// Only position 0 is tested, and a skipped byte does not advance filledPos, so the
			// next byte overwrites it. A CR or LF at the start of a line is therefore dropped;
			// this is how the LF of a CRLF pair ends up discarded at the start of the next line.
			if (filledPos == 0)
			{
				// leading control characters and spaces are ignored
				skipLeadingSpace = (inputStringBuffer[filledPos] <= 0x20) || (inputStringBuffer[filledPos] >= 0x7f);
			}

			if (! skipLeadingSpace)
			{
				switch (inputStringBuffer[filledPos])
				{
				case ATcommandCR:
					endOfInput = true;
					break;
				// inputPos counts the logical length, while filledPos is the stored length. For
				// "AT+X" followed by a backspace, both go from 4 to 3, and the next character
				// replaces X.
				case ATcommandBACKSPACE:
					inputPos = Math.max(inputPos - 1, 0);
					filledPos = Math.min(filledPos, inputPos);
					if (inputPos < maxLengthAtCommand)
					{
						// the buffered command changed, check its prefix again
						commandInBufferChecked = false;
					}
					break;
				// When filledPos reaches the capacity, it stops there, and later characters keep
				// landing in the spare slot at that index, outside the returned range. A
				// 10005-character line with no growth therefore comes back as its first 10000
				// characters.
				default:
					inputPos = Math.min(inputPos + 1, Integer.MAX_VALUE);
					int nextFilledPos = Math.min(filledPos + 1, enlargedStringBufferLength);

					if (nextFilledPos == enlargedStringBufferLength)
					{
						if (! commandInBufferChecked)
						{
							// The prefix test runs when the buffer first fills and is cached until
							// a backspace changes the stored text.
							commandBackupIndex = checkForBackupCommandPrefix(inputStringBuffer);
							commandInBufferChecked = true;
						}

						// Growth happens only for a backup or restore prefix while the capacity is
						// below mInputBufferEnlargeMax. Each step copies the stored text into a
						// buffer 50 characters larger.
						if ((commandBackupIndex >= 0) && 
							(enlargedStringBufferLength < mInputBufferEnlargeMax))
						{
							// last buffer position was filled, the command is backup, and the buffer is not so big
							char[] enlargedStringBuffer = new char [enlargedStringBufferLength + mInputBufferEnlargeStep + 1];
							System.arraycopy(inputStringBuffer, 0, enlargedStringBuffer, 0, enlargedStringBufferLength);
							inputStringBuffer = enlargedStringBuffer;
							enlargedStringBufferLength += mInputBufferEnlargeStep;
							nextFilledPos = Math.min(filledPos + 1, enlargedStringBufferLength);
						}
					}
					filledPos = nextFilledPos;
				}
			}
		}
		while (! endOfInput);

		// raw_input takes one slot more than the text, so the hex dump also shows the terminating
		// CR.
		if (PSCommon.debug) Log.d(LOG_TAG, "Rx Command: " + new String(inputStringBuffer, 0, filledPos));
		byte[] raw_input = new byte[filledPos + 1];
		for (int indexBuff = 0; indexBuff <= filledPos; indexBuff += 1) {
			raw_input[indexBuff] = (byte) (inputStringBuffer[indexBuff] & 0x00ff);
		}
		if (PSCommon.debug) Log.d(LOG_TAG, "(raw data) :" + HexDump.dumpHexString(raw_input));

		return new String(inputStringBuffer, 0, filledPos);
	}

	private void sendCommandToRIL(String request, Message message)
	{
		if (PSCommon.debug) Log.d(LOG_TAG, "Send RIL:" + request);

		if (mPhone != null)
		{
			// The CR stripped by readAtCommandLine is put back, and the line is paired with a
			// leading tag string as a two-element array.
			String at_command[] = {"UNIAT", request + '\r'};
			// SDK 35 has no Phone.invokeOemRilRequestStrings; mPhone is never assigned, so nothing is sent
			if (PSCommon.debug) Log.e("AT Command to RIL =", at_command.toString());
		} else {
			// no RIL to answer: the client is told at once
			processResponseAndSendToObex(errorResponse);
		}

	}

	/**
	 * Skips one leading LF, parses the digits from start to end inclusive, and maps 0 to OK and
	 * any other number to ERROR. It returns null when the range is empty, and text that is not a
	 * number throws NumberFormatException to the caller.
	 */
	private String convertResponseNumberFromRIL(byte[] mData, int start, int end)
	{
		if (mData[start] == ATcommandLF)
		{
			start += 1;
		}

		String mResponse = null;

		if (end >= start)
		{
			mResponse = new String(mData, start, end - start + 1);

			switch (new Integer(mResponse).intValue())
			{
			case 0:
				mResponse = okResponse;
				break;
			default:
				mResponse = errorResponse;
			}
		}

		return mResponse;
	}

	/**
	 * Splits a radio reply into the information text and the numeric result code after the last
	 * CR, ignoring one trailing CR. For "+CFUN: 1\r\n0\r", mDataEnding lands on '0', the CR at
	 * index 8 separates the parts, the code "0" becomes OK, and the result is "+CFUN: 1" followed
	 * by the OK response. Null or empty input gives null, which getResponseFromRIL turns into
	 * ERROR.
	 */
	private String convertResponseFromRIL(byte[] mData)
	{
		String mResponse;

		if ((mData == null) || (mData.length == 0))
		{
			mResponse = null;
		}
		else
		{
			int mDataEnding = mData.length - 1;
			if (mData[mDataEnding] == ATcommandCR)
			{
				mDataEnding -= 1;
			}
			int mTextEnding = mDataEnding - 1;
			while ((mTextEnding >= 0) && (mData[mTextEnding] != ATcommandCR))
			{
				mTextEnding -= 1;
			}
			// With no CR before the end, the whole reply is one token. If it starts with a digit
			// it is treated as a result code; otherwise it is passed on as text with CRLF
			// appended.
			if (mTextEnding < 0)
			{
				if ((0x30 <= mData[0]) && (mData[0] <= 0x39))
				{
					// mData[0] is '0' .. '9'
					mResponse = convertResponseNumberFromRIL(mData, 0, mDataEnding);
				}
				else
				{
					mResponse = ((new String(mData, 0, mDataEnding + 1)).concat(new String(ATcommandCRLF)));
				}
			}
			else
			{
				// mTextEnding now points at the last byte of the information text, just before the
				// separating CR.
				mTextEnding -= 1;
				int mAddRtCount = 0;

				int indexCrLf = -1;
				// The first pass only counts CRs that are not followed by LF, so that infoText can
				// be sized exactly. The second pass copies the text and inserts an LF before the
				// byte that follows each such CR, so "A\rB" becomes "A\r\nB".
				for (int i = 0; i <= mTextEnding; i += 1)
				{
					if (mData[i] == ATcommandCRLF[indexCrLf + 1])
					{
						indexCrLf += 1;
						if (indexCrLf == (ATcommandCRLF.length - 1))
						{
							indexCrLf = -1; // prepare for checking more
						}
					}
					else
					{
						if (indexCrLf >= 0)
						{
							// e.g. CR is detected without LF
							mAddRtCount += 1;
						}
						indexCrLf = -1;
					}
				}

				mResponse = convertResponseNumberFromRIL(mData, mTextEnding + 2, mDataEnding);

				// When the reply starts with the separating CR, mTextEnding is -1 and only the
				// converted result code is sent.
				if (mTextEnding >= 0)
				{
					char[] infoText = new char [mTextEnding + 1 + mAddRtCount];
					mAddRtCount = 0;
					indexCrLf = -1;
					for (int i = 0; i <= mTextEnding; i += 1)
					{
						if (mData[i] == ATcommandCRLF[indexCrLf + 1])
						{
							indexCrLf += 1;
							if (indexCrLf == (ATcommandCRLF.length - 1))
							{
								indexCrLf = -1; // prepare for checking more
							}
						}
						else
						{
							if (indexCrLf >= 0)
							{
								// e.g. CR is detected without LF
								// add LF automatically
								infoText[mAddRtCount] = ATcommandLF;
								mAddRtCount += 1;
							}
							indexCrLf = -1;
						}
						infoText[mAddRtCount] = (char) mData[i];
						mAddRtCount += 1;
					}

					mResponse = (new String(infoText)).concat(mResponse);
				}
			}
		}

		return mResponse;
	}

	/**
	 * Uses the second string of a two-string result. An exception, a missing result, another array
	 * length, or a conversion that yields null all produce ERROR, so every forwarded command gets
	 * an answer.
	 */
	public void getResponseFromRIL(AsyncResult ar)
	{
		String mResponse = null;

		if (ar != null && ar.exception == null && ar.result != null)
		{
			if (((String[]) ar.result).length == 2)
			{
				mResponse = ((String[]) ar.result)[1];
				if (mResponse != null)
				{
					byte mData[] = mResponse.getBytes();
					if (PSCommon.debug) Log.d(LOG_TAG, "Output from RIL :" + mResponse);
					if (PSCommon.debug) Log.d(LOG_TAG, "(raw data) :" + HexDump.dumpHexString(mData));
					mResponse = convertResponseFromRIL(mData);
				}
			}
		}

		if (mResponse != null)
		{
			processResponseAndSendToObex(mResponse);
		}
		else
		{
			processResponseAndSendToObex(errorResponse);
		}
	}

	/**
	 * Decides where each line's reply comes from, in a fixed order: rejection, dedicated handlers,
	 * canned replies, then forwarding to the radio interface. Some replies have already been sent
	 * inside indexPermittedAtCommand, namely CCLK writes and the backup and restore prefixes.
	 */
	private void processCommandAndSendToRIL(String request)
	{
		String result = null;
		Message message;
		String response = null;

		if (request != null) {
			int index = indexPermittedAtCommand(request);
			if (PSCommon.debug) Log.d(LOG_TAG, "index=" + index);

			if (index >= 0) {
				if (index == indexQueryAtCommand_CCLK) {
					result = queryClockResult();
					processResponseAndSendToObex(result);
				} else if (index == indexWrittenAtCommand_CCLK) {
					// Already answered in indexPermittedAtCommand().
				} else if (index == indexBackupAtCommand_Status) {
					dispatchBackupCommand(index, request, false);
				} else if (index == indexQueryAtCommand_CGMM) {
					result = queryCGMMResult();
					processResponseAndSendToObex(result);
				} else if (index == indexQueryAtCommand_HTCAPPINST) {
					result = handleHTCAPPINST(request);
					processResponseAndSendToObex(result);
				} else {
					// In the emulator every remaining entry, including those flagged false, is
					// answered from fakeResponse.
					if (mRunInEmulator) {
						response = fakeResponse[index] ;
						processResponseAndSendToObex(response);
					} else if (performFakeResponse[index]) {
						response = fakeResponse[index];
						// On a device the serial number property replaces the canned CGSN reply,
						// and a successful answer also records pcc_is_on in preferences.
						if (index == indexQueryAtCommand_CGSN){
										response = SystemProperties.get("ro.serialno");
										if(response != null){
											response += ("\r\n" + okResponse);
											processResponseAndSendToObex(response);
											setPCCisOn();
										}
										else{
											processResponseAndSendToObex(errorResponse);
										}
						} else{
							processResponseAndSendToObex(response);
						}
					} else {
						// The reply message is bound to mObexHandler with
						// EVENT_ATCOMMAND_RESPONSE, so a reply arriving later reaches
						// getResponseFromRIL.
						message = mObexHandler.obtainMessage(EVENT_ATCOMMAND_RESPONSE);
						sendCommandToRIL(request, message);
					}
				}
			} else {
				//
				// Reject this at-command 
				//
				response = commandNotAllowedResponse;
				processResponseAndSendToObex(response);
			}
		}
	}

	private void processResponseAndSendToObex(String response)
	{
		if (response != null) {
			sendResponseToObex(response);
		}
	}

	/**
	 * Returns the whitelist index for a line, or -1. It tries an exact match on the uppercased
	 * text first, then the CCLK write form, then the BACKUP or RESTORE prefix, then the HTCAPPINST
	 * prefix. The CCLK and backup cases send their reply here, and backup commands receive the
	 * uppercased text, so their category id reaches the service in upper case.
	 */
	private int indexPermittedAtCommand(String givenCommand)
	{
		String atCommandString = givenCommand.toUpperCase();

		int index = 0;
		for (index = 0; index < permittedAtCommand.length; index += 1) {
			if (atCommandString.compareTo(permittedAtCommand[index]) == 0) {
				break;
			}
		}
		if (index >= permittedAtCommand.length) {
			int givenCommandLength = atCommandString.length();
			// Compares the line with the template up to and including its opening quote, that is
			// AT+CCLK=" .
			if ((indexWrittenAtCommand_CCLK >= 0) && 
				(permittedWrittenAtCommand_CCLK.regionMatches(0, atCommandString, 0, permittedWrittenAtCommand_CCLK.indexOf('"') + 1)))
			{
				// e.g. atCommandString is     AT+CCLK="08/01/31,12:00:00"
				//      permittedWrittenAtCommand_CCLK is     AT+CCLK="yy/MM/dd,HH:mm:ss+zz"
				int enc = atCommandString.indexOf('"', permittedWrittenAtCommand_CCLK.indexOf('"') + 2);
				if ((enc + 1) >= givenCommandLength)
				{
					// the closing quote ends the command
					String result = setupClockResult(atCommandString.substring(permittedWrittenAtCommand_CCLK.indexOf('"') + 1,
																			   enc));
					processResponseAndSendToObex(result);
					// Returning the write index makes processCommandAndSendToRIL take its empty
					// branch, so the clock reply is not sent twice.
					index = indexWrittenAtCommand_CCLK;
					return index;
				}
			}

			// The backup reply, or the deferral, is handled here. The caller then reaches the
			// canned-reply path, whose BACKUP and RESTORE entries are null, so it sends nothing
			// more.
			index = checkForBackupCommandPrefix(atCommandString);

			if (index >= 0)
			{
				dispatchBackupCommand(index, atCommandString, false);
			} else {
				index = checkForHTCAPPINSTPrefix(atCommandString);
			}
		}

		return index;
	} 

	/**
	 * Reports local time as yy/MM/dd,HH:mm:ss followed by the zone offset in signed quarter hours,
	 * DST included. For UTC+5:30 outside DST, 19800000 ms divided by 900000 gives 22, so the
	 * suffix is +22.
	 */
	private String queryClockResult()
	{

		Date now;
		now = Calendar.getInstance().getTime();
		TimeZone tz;
		tz = Calendar.getInstance().getTimeZone();
		tz.getRawOffset();
		boolean daylight = tz.inDaylightTime(now);
		int tzOffset = (tz.getRawOffset() + (daylight ? tz.getDSTSavings() : 0)) / (15 * 60 * 1000);
		char timezone[] = new char [3];
		if (tzOffset >= 0)
		{
			timezone[0] = '+';
		}
		else
		{
			timezone[0] = '-';
			tzOffset = -tzOffset;
		}
		timezone[1] = (char) ('0' + ((tzOffset / 10) % 10));
		timezone[2] = (char) ('0' + (tzOffset % 10));

		StringBuilder sb = new StringBuilder();
		sb.append("+CCLK: ");
		sb.append("\"");
		new DateFormat();
		java.text.SimpleDateFormat formatter = new SimpleDateFormat("yy/MM/dd,HH:mm:ss");
		sb.append(formatter.format(now)).append(timezone);
		sb.append("\"\r\n");
		sb.append(okResponse);
		return sb.toString();
	}

	/**
	 * Reads the two characters at startPosition as decimal digits; "08" at position 0 gives 8.
	 */
	private int parseClockDoubleDigits(String dateTime, int startPosition)
	{
		return ((dateTime.charAt(startPosition) - '0') * 10) + 
			((dateTime.charAt(startPosition+1) - '0'));
	}

	/**
	 * Accepts the 17-character form yy/MM/dd,HH:mm:ss or the 20-character form with a +zz or -zz
	 * suffix in quarter hours. It sets the system clock through AlarmManager, broadcasts
	 * ACTION_TIME_CHANGED, and returns OK; any format or range failure returns ERROR.
	 */
	private String setupClockResult(String dateTime)
	{
		String response = okResponse;

		boolean doTime = true;
		if (CONFIG__SUPPORT_TIME_ZONE_IN_CCLK_COMMAND)
		{
			switch (dateTime.length())
			{
			case 17:
				break;
			case 3 + 17:
				break;
			default:
				if (PSCommon.debug) Log.d(LOG_TAG, "date-time format string length " + dateTime.length());
				doTime = false;
			}
		}
		else
		{
			switch (dateTime.length())
			{
			case 17:
				break;
			default:
				if (PSCommon.debug) Log.d(LOG_TAG, "date-time format string length " + dateTime.length());
				doTime = false;
			}
		}
		
		// There are 2 situations.
		// 1. time set.
		// 2. time set with time zone.

		int year = 0, month = 0, day = 0;
		int hourOfDay = 0, minute = 0, second = 0;

		if (doTime)
		{
			// The separators must sit at fixed positions, and digits are read from the slots
			// between them.
			if ((dateTime.charAt(2) == '/') && (dateTime.charAt(5) == '/') && (dateTime.charAt(8) == ',') && 
				(dateTime.charAt(11) == ':') && (dateTime.charAt(14) == ':'))
			{
				year = parseClockDoubleDigits(dateTime, 0);

				// Two-digit years 70..99 map to 1970..1999 and 00..69 to 2000..2069.
				if (year >= 70)
				{
					year += 1900;
				}
				else
				{
					year += 2000;
				}
				month = parseClockDoubleDigits(dateTime, 3);
				// A month of 00 is treated as 01, then made zero-based for Calendar. Day and time
				// fields are not range-checked, and a lenient Calendar rolls values over, so day
				// 32 moves into the next month.
				month = Math.max(1, month);
				month -= 1;
				day = parseClockDoubleDigits(dateTime, 6);
				hourOfDay = parseClockDoubleDigits(dateTime, 9);
				minute = parseClockDoubleDigits(dateTime, 12);
				second = parseClockDoubleDigits(dateTime, 15);
			}
			else
			{
				doTime = false;
				if (PSCommon.debug) Log.d(LOG_TAG, "date-time format separator incorrect");
			}
		}

		int quarter_TZ = 0;
		if (CONFIG__SUPPORT_TIME_ZONE_IN_CCLK_COMMAND)
		{
			if (doTime && (dateTime.length() == 3 + 17))
			{
				// quarter_TZ is signed quarter hours, so "-08" gives -8, which is two hours west.
				switch (dateTime.charAt(17))
				{
				case '+':
				case '-':
					quarter_TZ = parseClockDoubleDigits(dateTime, 18);
					if (dateTime.charAt(17) == '-')
					{
						quarter_TZ = -quarter_TZ;
					}
					break;
				default:
					doTime = false;
					if (PSCommon.debug) Log.d(LOG_TAG, "date-time format timezone separator incorrect");
				}
			}
		}

		if (doTime)
		{
			// set() leaves the current millisecond field in place, so when carries the millisecond
			// fraction of the moment of the call.
			Calendar c = Calendar.getInstance();
			c.set(year, month, day, hourOfDay, minute, second);
			long when = c.getTimeInMillis();
							
			// The wall time was read as local time, so adding localoffset minus the remote offset
			// gives the instant the sender meant. With remote +08 and a local raw offset of 0, the
			// difference is -7200000 ms, which moves the instant two hours earlier.
			if (CONFIG__SUPPORT_TIME_ZONE_IN_CCLK_COMMAND && (dateTime.length() == 3 + 17)) {
					Calendar c_new ;
					c_new = Calendar.getInstance();
					c_new.set(year, month, day, hourOfDay, minute, second);
					Date remote_date;
					remote_date = c_new.getTime();

					getTimeZoneId(remote_date, quarter_TZ);

					if (PSCommon.debug) Log.d(LOG_TAG, "Not Support to Set TZ");

					// Convert the remote time into local time.
					//
					int rawoffset = quarter_TZ * 15*60*1000;

					TimeZone localTimeZone;
					localTimeZone = TimeZone.getDefault();
					long localoffset = localTimeZone.getRawOffset();
					long difference = localoffset - rawoffset ;
                                    
					long remote_raw_time = remote_date.getTime();
					long local_raw_time  = remote_raw_time  + difference ;
					Date newtime = new Date(local_raw_time);
					newtime.toLocaleString();
					if (PSCommon.debug) Log.v(LOG_TAG, "remote_raw_time: " + remote_raw_time);
					if (PSCommon.debug) Log.v(LOG_TAG, "local_raw_time: " + local_raw_time);
					if (PSCommon.debug) Log.v(LOG_TAG, "newtime: " + newtime.toString());
					newtime.getYear();
					newtime.getMonth();
					newtime.getDay();

					int newyear, newmon, newday, newhr, newmin;
					long new_raw_time ;
					new_raw_time = newtime.getTime();
					TimeZone localtz;
                                    	localtz = TimeZone.getDefault();
					localtz.inDaylightTime(newtime);
					// If the local zone is in DST at the converted instant, the DST savings are
					// added to it.
					if (localtz.inDaylightTime(newtime)) {
						new_raw_time = new_raw_time + localtz.getDSTSavings();
					} 

					Date newtime1 = new Date(new_raw_time);
					newyear = newtime1.getYear();
					newmon = newtime1.getMonth();
					newday = newtime1.getDay();
					newhr = newtime1.getHours();
                                    newmin = newtime1.getMinutes();

					year = newyear + 1900; month = newmon ; day = newday ; hourOfDay = newhr ; minute = newmin ;
                                    when = new_raw_time ;
					if (PSCommon.debug) Log.v(LOG_TAG, " newtime:  " + newtime1.toString() + "  raw: " + new_raw_time);
					if (PSCommon.debug)  Log.v(LOG_TAG, " newtime:  year " + year);
					if (PSCommon.debug)  Log.v(LOG_TAG, " newtime:  month " + month);
					if (PSCommon.debug)  Log.v(LOG_TAG, " newtime:  day " + day);
					if (PSCommon.debug)  Log.v(LOG_TAG, " newtime:  hourOfDay " + hourOfDay);
					if (PSCommon.debug)  Log.v(LOG_TAG, " newtime:  min " + minute);
                                    if (PSCommon.debug)  Log.v(LOG_TAG, " newtime:  sec " + minute);
			}

			// The instant in seconds must stay below Integer.MAX_VALUE; otherwise the clock is
			// left alone and ERROR is returned.
			if ((when / 1000) < Integer.MAX_VALUE) {
				if (PSCommon.debug) Log.d(LOG_TAG, "set system time to 0x" + Long.toHexString(when));
				AlarmManager alarmManager = 
					(AlarmManager) mContext.getSystemService(
															 Context.ALARM_SERVICE);
				alarmManager.setTime(when);
				Intent timeChanged = new Intent(Intent.ACTION_TIME_CHANGED);
				mContext.sendBroadcast(timeChanged);
			} else {
				doTime = false;
				if (PSCommon.debug) Log.d(LOG_TAG, "timer out of range 0x" + Long.toHexString(when));
			}		
		}

		if (! doTime)
		{
			response = errorResponse;
		}

		return response;
	}

	//
	//AT+CGMM
	//Return the device model, or ERROR while the pattern-locked keyguard is shown.
	//
	private String queryCGMMResult()
	{
		String result ="";
		// KeyguardManager detect keypad state to decide return ERROR or not.
		KeyguardManager km = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);
		boolean isKeyLock = km.inKeyguardRestrictedInputMode();

		// Check pattern lock setting
		boolean patterLockEnable = false;

	    try {
                  if (Settings.System.getInt(mContext.getContentResolver(),
                        Settings.System.LOCK_PATTERN_ENABLED) != 0) {
                	   patterLockEnable = true; 
                  } else {
                 	  patterLockEnable = false;
                  }                                   
                  } catch (Settings.SettingNotFoundException e) {
            	        if (PSCommon.debug) Log.e("ObexAtCommandService",e.toString());
                  }                     
                    
                  // A missing LOCK_PATTERN_ENABLED setting counts as off, so the model string is
                  // returned even while the keyguard is up.
                  boolean lock = (patterLockEnable) && (isKeyLock);


		if (lock) {
			result = "\r\nERROR\r\n";
		}
		else
		{
			// model name of each product
			switch (9)
			{
			case -112:
				result = "HTC Magic"+okResponse;
				break;
			case -111:
				result = "HTC Evo 4G"+okResponse;
				break;
			case 8:
				result = "HTC Click"+okResponse;
				break;
			case 9:
			case 10:
				result = "HTC Desire"+okResponse;
				break;
			case 11:
			case 25:
			case 26:
			case 56:
			case 59:
			case 60:
			case 120:
			case 121:
			case 122:
				result = "HTC TEST"+okResponse;
				break;
			case 12:
				result = "HTC Wildfire"+okResponse;
				break;
			case 24:
				result = "HTC Eris"+okResponse;
				break;
			case 32:
				result = "T-Mobile myTouch 3G Slide"+okResponse;
				break;
			case 57:
			case 58:
				result ="HTC Hero"+okResponse;
				break;
			case 64:
				result = "ADR6300"+okResponse;
				break;
			case 88:
				result = "HTC Legend"+okResponse;
				break;
			case 89:
				result = "HTC Aria"+okResponse;
				break;
			case 96:
				result = "HTC Fiesta"+okResponse;
				break;
			default:
				result = "HTC"+okResponse;
			}
		}
		return result;
	}


	/**
	 * Case-sensitive prefix test, so callers pass uppercased text; null gives false.
	 */
	private boolean prefixMatchHTCAPPINST(String atcommand)
	{
		boolean result = false;

		if (atcommand != null) {
			result = atcommand.startsWith(permittedQueryAtCommand_HTCAPPINST);
		}

		return result;
	}

	/**
	 * The file name is the text after "AT+HTCAPPINST=" in the request as received, with its case
	 * preserved. OK requires INSTALL_NON_MARKET_APPS to be 1 (a missing setting reads as 0) and
	 * launchAppInstaller to return true. An empty name, the setting off, or an
	 * AndroidRuntimeException all give ERROR.
	 */
	private String handleHTCAPPINST(String atcommand)
	{
		String response = errorResponse;
		ContentResolver contentResolver = mContext.getContentResolver();

		try
		{
			int length = permittedQueryAtCommand_HTCAPPINST.length();
			if (atcommand.length() > length)
			{
				String filename = atcommand.substring(length);

				if (filename != null && filename.length() > 0)
				{
					// check the non-market option
					int isEnabled = Settings.Secure.getInt(contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
					if (isEnabled == 1)
					{
						if (launchAppInstaller(filename)) {
							response = okResponse;
						}
					}
				}
			}			
		}
		catch (AndroidRuntimeException e)
		{
			if (PSCommon.debug) Log.e("handleHTCAPPINST", e.toString());
			response = errorResponse;
		}

		return response;
	}

	/**
	 * Returns the HTCAPPINST index for a matching prefix, else -1.
	 */
	private int checkForHTCAPPINSTPrefix(String atCommandString)
	{
		int index = -1;
			
		if (prefixMatchHTCAPPINST(atCommandString)) {
			index = indexQueryAtCommand_HTCAPPINST;
		}

		return index;
	}

	
	/**
	 * Converts the whole buffer, including the unfilled tail, which is harmless because only the
	 * prefix is compared.
	 */
	private int checkForBackupCommandPrefix(char[] inputStringBuffer)
	{
		return checkForBackupCommandPrefix(new String(inputStringBuffer));
	}

	/**
	 * Case-insensitive prefix test for BACKUP then RESTORE, each including its trailing comma.
	 * STATUS is absent here, so it is recognised only by an exact match.
	 */
	private int checkForBackupCommandPrefix(String atCommandString)
	{
		int index = -1;
		if ((index < 0) && (atCommandString.regionMatches(true, 0, permittedBackupAtCommand_Backup, 0,
														   permittedBackupAtCommand_Backup.length())))
		{
			index = indexBackupAtCommand_Backup;
		}
		if ((index < 0) && (atCommandString.regionMatches(true, 0, permittedBackupAtCommand_Restore, 0,
														   permittedBackupAtCommand_Restore.length())))
		{
			index = indexBackupAtCommand_Restore;
		}
		return index;
	}

	/**
	 * Starts one binding if none exists. It returns true while a binding is in progress or
	 * expected, meaning the reply will come from the connection callback. It returns false, and
	 * clears the connection, when bindService refuses.
	 */
	private boolean attachBackupManager()
	{
		boolean waitingForResult = true;

		if (mBMServiceConnection == null)
		{
			// Build a connection to service 
			// retrieve its binder for extended APIs

			mBMServiceConnection = new ServiceConnection()
			{
				// The callback copies the pending command into its own fields and clears the
				// shared pending state, so new backup commands are accepted again before the
				// replay runs.
				private int index;
				private String command;

				private void removePendingCommand()
				{
					index = indexBackupAtCommand_Pending;
					command = permittedBackupAtCommand_Pending;
					clearPendingBackupCommand();
				}

				// The binder is cast to BackupManager.LocalBinder, which assumes the service runs
				// in this process. The pending command is replayed with awakePending true, so
				// initBackup or initRestore runs before the first category.
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					removePendingCommand();

					if (service != null)
					{
						mBMService = ((BackupManager.LocalBinder)service).getService();
						if (mBMService != null)
						{
							if (PSCommon.debug) Log.d(LOG_TAG, "Backup Service connection established");
							if (index >= 0)
							{
								dispatchBackupCommand(index, command, true);
							}
							else
							{
								if (PSCommon.debug) Log.d(LOG_TAG, "pending command disappeared");
							}
						}
						else
						{
							if (PSCommon.debug) Log.w(LOG_TAG, "Backup Service entry not existed");
						}
					}
					else
					{
						if (PSCommon.debug) Log.w(LOG_TAG, "Backup Service connect failed");
					}
				}

				// Clearing mBMServiceConnection lets the next backup command bind again. A command
				// still pending is replayed with awakePending false.
				public void onServiceDisconnected(ComponentName name)
				{
					removePendingCommand();
					if (PSCommon.debug) Log.d(LOG_TAG, "Backup Service connection lost");
					mBMServiceConnection = null;
					if (index >= 0)
					{
						dispatchBackupCommand(index, command, false);
					}
				}
			};

			Intent mBMServiceIntent = new Intent(Intent.ACTION_MAIN, null);
			// Targets the BackupManager class by explicit component name within this package.
			mBMServiceIntent.setClassName("com.htc.android.psclient", BackupManager.class.getName());

			// Start service 

			if (! mContext.bindService(mBMServiceIntent, mBMServiceConnection, Context.BIND_AUTO_CREATE))
			{
				mBMServiceConnection = null;
				waitingForResult = false;
			}
		}
		else
		{
			// service connection is waiting/initializing/idled
			// just wait
			if (PSCommon.debug) Log.d(LOG_TAG, "waiting Backup Service to restart");
		}

		return waitingForResult;
	}

	/**
	 * Unbinds only when a connection exists. It always resets the service, the pending command and
	 * the connection, so repeated calls just reset fields.
	 */
	private void detachBackupManager()
	{
		if (mBMServiceConnection != null)
		{
			mContext.unbindService(mBMServiceConnection);
		}
		mBMService = null;
		clearPendingBackupCommand();
		mBMServiceConnection = null;
	}

	private void clearPendingBackupCommand()
	{
		indexBackupAtCommand_Pending = -1;
		permittedBackupAtCommand_Pending = null;
	}

	/**
	 * While a bind is in progress (pending index set), new commands get ERROR unless this is the
	 * replay from the connection callback. A category starts or continues the operation, and the
	 * category END finishes it and unbinds. STATUS reports getProgress. A null reply means the
	 * answer is deferred until the connection replays the command.
	 */
	private void dispatchBackupCommand(int index, String atCommandString, boolean awakePending)
	{
		String backupResponse = errorResponse;
		if (awakePending || (indexBackupAtCommand_Pending < 0))
		{
			boolean serviceResult;
			if (index == indexBackupAtCommand_Backup)
			{
				// Everything after "AT+HTCBR=BACKUP," is the category id; for "AT+HTCBR=BACKUP,X"
				// it is "X". An id equal to END, in any case, ends the operation instead.
				String catid = atCommandString.substring(permittedBackupAtCommand_Backup.length());
				if (catid.compareToIgnoreCase(permittedBackupAtCommand_EndOfOperation) != 0)
				{
					if (mBMService == null)
					{
						indexBackupAtCommand_Pending = index;
						permittedBackupAtCommand_Pending = atCommandString;
						if (attachBackupManager())
						{
							// Deferred: nothing is sent now, and onServiceConnected answers when
							// it replays the stored command.
							backupResponse = null;
						}
						else
						{
							if (PSCommon.debug) Log.w(LOG_TAG, "fail to connect to backup service");
							clearPendingBackupCommand();
						}
					}
					else
					{
						if (awakePending)
						{
							serviceResult = mBMService.initBackup();
							if (! serviceResult)
							{
								if (PSCommon.debug) Log.w(LOG_TAG, "fail to init backup service");
							}
						}
						else
						{
							serviceResult = true;
						}
						if (serviceResult)
						{
							mBMService.backup(catid);
							backupResponse = okResponse;
						}
					}
				}
				else
				{
					if (mBMService != null)
					{
						if (! mBMService.endBackup())
						{
							if (PSCommon.debug) Log.d(LOG_TAG, "unable to stop backup service");
						}
						detachBackupManager();
						backupResponse = okResponse;
					}
					else
					{
						if (PSCommon.debug) Log.d(LOG_TAG, "Backup Service Not opened for stopping backup");
					}
				}
			}
			else if (index == indexBackupAtCommand_Restore)
			{
				String catid = atCommandString.substring(permittedBackupAtCommand_Restore.length());
				if (catid.compareToIgnoreCase(permittedBackupAtCommand_EndOfOperation) != 0)
				{
					if (mBMService == null)
					{
						indexBackupAtCommand_Pending = index;
						permittedBackupAtCommand_Pending = atCommandString;
						if (attachBackupManager())
						{
							backupResponse = null;
						}
						else
						{
							if (PSCommon.debug) Log.w(LOG_TAG, "fail to connect to restore service");
							clearPendingBackupCommand();
						}
					}
					else
					{
						if (awakePending)
						{
							serviceResult = mBMService.initRestore();
							if (! serviceResult)
							{
								if (PSCommon.debug) Log.w(LOG_TAG, "fail to init restore service");
							}
						}
						else
						{
							serviceResult = true;
						}
						if (serviceResult)
						{
							mBMService.restore(catid);
							backupResponse = okResponse;
						}
					}
				}
				else
				{
					if (mBMService != null)
					{
						if (! mBMService.endRestore())
						{
							if (PSCommon.debug) Log.d(LOG_TAG, "unable to stop restore service");
						}
						detachBackupManager();
						backupResponse = okResponse;
					}
					else
					{
						if (PSCommon.debug) Log.d(LOG_TAG, "Backup Service Not opened for stopping restore");
					}
				}
				
			}
			else if (index == indexBackupAtCommand_Status)
			{
				if (mBMService != null)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(mBMService.getProgress());
					sb.append("\r\n" + okResponse);
					backupResponse = sb.toString();
				}
				else
				{
					if (PSCommon.debug) Log.d(LOG_TAG, "Backup Service Not opened for query status.");
				}
			}
		}
		else
		{
			if (PSCommon.debug) Log.w(LOG_TAG, "backup service is busy initializing or terminating");
		}
		processResponseAndSendToObex(backupResponse);
	}

	/**
	 * Picks a zone whose offset, with DST at the given date, has the same absolute size as the
	 * hour part of quarter_TZ. Integer division drops the remainder, so +22 quarters gives 5
	 * hours. It keeps only zones whose raw-offset sign matches, sorts them by absolute raw offset,
	 * and walks upward: it remembers each smaller zone and stops at the first equal one. It
	 * returns that zone's ID, or null if none was chosen.
	 */
	private String getTimeZoneId(Date date, int quarter_TZ)
	{
		int rawoffset = (quarter_TZ / 4) * 60*60*1000;
		String[] timezones = getTomeZoneIdPool();
		int timezone_offsets[] = new int[timezones.length];
		ArrayList<TimeZone>  zoneoffsetlist =  new ArrayList<TimeZone>() ;
		for (int i = 0; i<timezone_offsets.length; i++) {
                	TimeZone _tz = TimeZone.getTimeZone( timezones[i]);
			timezone_offsets[i] = _tz.getRawOffset();
			int off = timezone_offsets[i];
			if (quarter_TZ >= 0) {
				if (off >= 0) {
					zoneoffsetlist.add(_tz) ;
				}
			} else if (off <= 0) {
				zoneoffsetlist.add(_tz);
			}

		}

		Comparator<TimeZone> timeZoneAbsOffsetComparator = new Comparator<TimeZone>(){
			public int compare(TimeZone object1, TimeZone object2){
				int offset1 = object1.getRawOffset();
				int offset2 = object2.getRawOffset();
				return (Math.abs(offset1) - Math.abs(offset2));
			}
		};

		Collections.sort(zoneoffsetlist, timeZoneAbsOffsetComparator);
		TimeZone choosenTimeZone = null;
		for (int i = 0; i< zoneoffsetlist.size(); i++){
			TimeZone _tz  = zoneoffsetlist.get(i);
			int _offset_t = _tz.getRawOffset() ;
			int _offset;
			if ( _tz.inDaylightTime(date)) {
				_offset = _offset_t + _tz.getDSTSavings();
			} else {
				_offset = _offset_t ;
			}
			if (Math.abs(rawoffset) > Math.abs(_offset)) {
				choosenTimeZone = _tz ;
			}else if (Math.abs(rawoffset) == Math.abs(_offset)) {
				choosenTimeZone = _tz ;
				break;
			}

		}

		String zoneId = null;
		if (choosenTimeZone != null) {
			zoneId = choosenTimeZone.getID();
		}
		return zoneId;
	}

	/**
	 * Elements with this name contribute their first attribute value to the zone ID pool.
	 */
	final String XMLTAG_TIMEZONE = "timezone";

	/**
	 * Reads R.xml.timezones and skips to the root start tag. For each child element named
	 * timezone, it collects the first attribute. A parse or read error keeps what was already
	 * collected, and reaching the document end inside the loop returns null.
	 */
	private String[] getTomeZoneIdPool()
	{
		LinkedList<String> list = new LinkedList<String>();
		try
		{
			int resId = com.htc.android.psclient.R.xml.timezones;
			XmlResourceParser xrp =  mContext.getResources().getXml(resId);
			
			while (xrp.next() != XmlResourceParser.START_TAG);

			xrp.next();
			while (xrp.getEventType() != XmlResourceParser.END_TAG) {
				while (xrp.getEventType() != XmlResourceParser.START_TAG) {
					if (xrp.getEventType() == XmlResourceParser.END_DOCUMENT) {
						return null;
					}
					xrp.next();
				}
				if (xrp.getName().equals(XMLTAG_TIMEZONE)) {
					String code = xrp.getAttributeValue(0);
					list.add(code);
				}
				// Skipping to the next end tag assumes child elements have no nested elements.
				while (xrp.getEventType() != XmlResourceParser.END_TAG) {
					xrp.next();
				}
				xrp.next();
			}
			xrp.close();
		}
		catch (XmlPullParserException e)
		{
			if (PSCommon.debug) Log.e(LOG_TAG, "Ill-formatted timezones.xml file");
		}
		catch (java.io.IOException e)
		{
			if (PSCommon.debug) Log.e(LOG_TAG, "Unable to read timezones.xml file");
		}

		String[] zoneids = null;
		if (list.size() > 0) {
			zoneids = new String[list.size()];
		}
		return list.toArray(zoneids);
	}

	private Handler mObexHandler;

	/**
	 * The flag is written to the private "pcsync" preferences with commit, so it is stored before
	 * the method returns.
	 */
	private void setPCCisOn()
	{
		SharedPreferences mPrefs = mContext.getSharedPreferences("pcsync", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("pcc_is_on", true);
		editor.commit();
		if (PSCommon.debug) Log.d(LOG_TAG, "set PCC_ON=true");
	}

	/**
	 * server_type 1 identifies this server; startup_status is 1 on start and 0 after shutdown.
	 */
	private void broadcastStartUpStatus(boolean startUpOk)
	{
		Intent i = new Intent();
		i.setAction("com.htc.android.psclient.SERVER_STARTUP");
		Bundle data = new Bundle();
		data.putInt("server_type", 1);
		data.putInt("startup_status", (startUpOk ? 1 : 0));
		i.putExtras(data);
		mContext.sendBroadcast(i);
	}

	/**
	 * Closing the server socket wakes a blocked accept. A client already being served keeps its
	 * read loop until it disconnects, and then mStop ends the outer loop.
	 */
	public void stopATCommandServer()
	{
		try
		{
			mStop = true;
			if (mServer != null)
			{
				if (PSCommon.debug) Log.d(LOG_TAG, "Close ATCommandHandler ServerSocket.");
				mServer.close();
			}
		}
		catch (IOException e)
		{
			if (PSCommon.debug) Log.e(LOG_TAG, "Unable to close ServerSocket.");
			}

	}

	/**
	 * Names ending in apk, in any case, are opened from /data/local/tmp with the package-archive
	 * MIME type and NEW_TASK, and the method returns true. For other names startActivity is still
	 * called, but false is returned.
	 */
	private boolean launchAppInstaller (String filename) {
		Intent i = new Intent ();
		boolean bReturn = false;
		if (filename.toLowerCase().endsWith(INST_APK)){
			Uri uri = Uri.fromFile(new File ("/data/local/tmp/" + filename));
			i.setAction("android.intent.action.VIEW");
			i.setDataAndType(uri,"application/vnd.android.package-archive");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			bReturn = true;
		}
		mContext.startActivity(i);
		return bReturn;
	}
}
