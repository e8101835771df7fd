// Stands in for the card-reader device: no real reader exists on these machines, so the tests drive
// the SDK against this one. It answers every command from what it was sent or told, never from a
// canned reply.
package com.zallatia.stubs;

import com.zallatia.device.Common;
import com.zallatia.device.ReaderInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The reader's brain: takes one command in the form its transport delivers it (an IDG frame, an
 * NGA frame 02 LL LH … 03, or a UniMag/BTMag frame 02 … 03 LRC), keeps what set commands store,
 * answers gets, identity and control commands, and runs transactions from the command's own tags.
 */
public class StandInReader {

	/** Every command received, as it arrived. */
	public final List<byte[]> commands = Collections.synchronizedList(new ArrayList<byte[]>());

	/** How a reader type frames its replies. */
	private enum Family { IDG, NGA, UM }

	/** What a command does. */
	private enum Op {
		SET, GET, GROUPED, DEL, CLEAR, LIST, KEYS, IDX, RIDS, MERGE, TLV, SETGET, COUNT,
		FW, SERIAL, MODEL, KSN, KEY_KSN, KEY_STATUS, BATTERY, DRS, ATR, ICC, APDU, KERNEL, CHECK, CSR, RKI,
		CTLS, EMV_NOW, START, AUTH, COMPLETE, POLL, RESULT, LAST, CANCEL
	}

	/** How the key of a stored record is found in the command data. */
	private enum Key { ONE, FIRST, AID, CAPK, GROUP, DATA }

	/** One row of the command table. */
	private static final class Rule {
		final Op op;
		final String store;
		final Key key;

		Rule(Op op, String store, Key key) {
			this.op = op;
			this.store = store;
			this.key = key;
		}
	}

	/**
	 * The command knowledge, in one place: "CMDSUB OP store key". IDG rows are keyed by command and
	 * sub-command; legacy (NGA) rows by the leading payload bytes, longest match first. Settings
	 * (xx 52 / xx 53 on NGA, 52 / 53 on UniMag) and the D0 CAPK family follow general rules in code.
	 */
	private static final String[] IDG_TABLE = {
			// contactless AIDs, groups, terminal data
			"0402 SET ctlsAid AID", "0304 GROUPED ctlsAid AID", "0404 DEL ctlsAid AID", "0305 LIST ctlsAid ONE",
			"0403 SET group GROUP", "0306 GET group GROUP", "0405 DEL group GROUP", "0410 DEL group GROUP",
			"0307 LIST group ONE", "0400 MERGE term ONE", "0302 TLV term ONE",
			// contact EMV (60 xx): AIDs, terminal data, CAPKs, CRLs, major configuration
			"6003 SET emvAid AID", "6001 GET emvAid AID", "6002 DEL emvAid AID", "6007 LIST emvAid ONE",
			"6006 MERGE emvTerm ONE", "6005 CLEAR emvTerm ONE", "6004 TLV emvTerm ONE",
			"600A SET capk02 CAPK", "6008 GET capk02 CAPK", "6009 DEL capk02 CAPK", "600B KEYS capk02 ONE",
			"600E SET crl DATA", "600C LIST crl ONE", "600D DEL crl DATA", "6016 SET major ONE",
			// VP8800 CRL, exception list and transaction log
			"8404 SET crl DATA", "8407 LIST crl ONE", "8405 DEL crl CAPK", "8406 CLEAR crl ONE", "8403 COUNT crl ONE",
			"8409 SET exception DATA", "840C LIST exception ONE", "840A DEL exception DATA",
			"840B CLEAR exception ONE", "8408 COUNT exception ONE",
			"8400 COUNT log ONE", "8401 CLEAR log ONE", "8402 LIST log ONE",
			// records and settings with a get
			"0411 SET merchant FIRST", "0311 GET merchant FIRST", "2505 SET rtc ONE", "2506 GET rtc ONE",
			"0101 SET pollMode ONE", "0105 SETGET source ONE", "F000 SET pmc ONE", "F001 GET pmc ONE",
			"7781 SET btParams ONE", "C761 SET bleParams ONE", "C762 SET longTermKey ONE",
			// VP8800 file system and certificates
			"8325 SET dir DATA", "8326 DEL dir DATA", "831F DEL file DATA", "8322 KEYS dir ONE",
			"8501 SET cert ONE", "8505 SET rootCert ONE", "8502 CLEAR cert ONE", "8503 CLEAR cert ONE",
			// identity
			"2900 FW", "9022 FW", "2906 FW", "1201 SERIAL", "810B KSN", "C73A DRS", "8500 CSR",
			"2908 KERNEL", "2909 CHECK",
			// contact card
			"2C12 ATR", "2C13 APDU", "6014 ICC",
			// transactions
			"0240 CTLS", "0205 EMV_NOW", "0206 COMPLETE", "6010 START", "6011 AUTH", "6012 COMPLETE",
			"6101 POLL", "6013 RESULT", "0501 CANCEL", "0303 RESULT", "0340 LAST",
			// remote key injection (Kiosk III)
			"9023 RKI", "9024 RKI",
	};

	private static final String[] NGA_TABLE = {
			// identity
			"784601 FW", "7831 FW", "784602 SERIAL", "784620 MODEL", "784651 KSN", "78463E KEY_KSN", "724662 KSN",
			"784630 KEY_STATUS", "784625 KEY_STATUS", "784605 BATTERY", "75460D DRS", "724624 ICC", "72466E ATR", "724641 APDU",
			"724661 APDU", "72460901 KERNEL", "72460902 CHECK", "72460802 FW",
			// EMV AIDs, terminal data, CAPKs, CRLs (the 81..87 forms are the same stores)
			"72460101 GET emvAid AID", "72460102 DEL emvAid AID", "72460103 SET emvAid AID", "72460104 CLEAR emvAid ONE",
			"72460301 LIST emvAid ONE", "72468101 GET emvAid AID", "72468102 DEL emvAid AID",
			"72468103 SET emvAid AID", "72468104 LIST emvAid ONE",
			"72460201 TLV emvTerm ONE", "72460202 CLEAR emvTerm ONE", "72460203 MERGE emvTerm ONE",
			"72468201 TLV emvTerm ONE", "72468202 CLEAR emvTerm ONE", "72468203 MERGE emvTerm ONE",
			"72460401 GET capk02 CAPK", "72460402 DEL capk02 CAPK", "72460403 SET capk02 CAPK",
			"72460404 CLEAR capk02 ONE", "72460405 KEYS capk02 ONE",
			"72468401 GET capk02 CAPK", "72468402 DEL capk02 CAPK", "72468403 SET capk02 CAPK", "72468404 KEYS capk02 ONE",
			"72468503 SET crl DATA", "72468501 LIST crl ONE", "72468504 LIST crl ONE", "72468502 DEL crl DATA",
			"72468505 DEL crl CAPK", "72468603 SET ifdSerial ONE", "72468601 GET ifdSerial ONE",
			"72468703 SET terminalId ONE", "72468701 GET terminalId ONE",
			// transactions
			"72460501 START", "72460502 AUTH", "72460503 COMPLETE", "724603 COMPLETE", "724606 CANCEL",
			"72460701 RESULT", "724901 POLL",
	};

	private static final Map<Integer, Rule> IDG_RULES = new HashMap<Integer, Rule>();
	private static final Map<String, Rule> NGA_RULES = new HashMap<String, Rule>();

	static {
		for (String row : IDG_TABLE) {
			String[] f = row.split(" ");
			IDG_RULES.put(Integer.parseInt(f[0], 16), rule(f));
		}
		for (String row : NGA_TABLE) {
			String[] f = row.split(" ");
			NGA_RULES.put(f[0], rule(f));
		}
	}

	private static Rule rule(String[] f) {
		return new Rule(Op.valueOf(f[1]), f.length > 2 ? f[2] : null, f.length > 3 ? Key.valueOf(f[3]) : Key.ONE);
	}

	/** Size of the VP8800 drive in bytes. */
	private static final int DRIVE_SIZE = 1 << 20;

	private static final byte[] IDG_MARK = "ViVOtech2\0".getBytes(StandardCharsets.US_ASCII);

	/** The contactless terminal data an IDG reader holds from new: country 0840, terminal type 22. */
	private static final byte[] TERMINAL = Common.getBytesFromHexString("9F1A0208409F350122");

	/** The MSR settings (function ID, value) a reader holds from new and again after a restore of the defaults. */
	private static final String[] MSR_DEFAULTS = {"1A30", "4904", "4A04", "4B2A", "4C00", "5030", "7E33", "8400", "8630"};

	/** The battery voltage the reader reports, in hundredths of a volt. */
	private static final String BATTERY = "0375";

	private final ReaderInfo.DEVICE_TYPE type;
	private final Family family;

	/** The reader's own identity, chosen from its type. */
	private final String model;
	private final String firmware;
	private final String serial;
	private final byte[] atr;
	private byte[] ksn;

	/** Stored records: store name → key (hex) → record, in the order they were set. */
	private final Map<String, Map<String, byte[]>> stores = new HashMap<String, Map<String, byte[]>>();
	/** Track data of the card last swiped or tapped, or null. */
	private byte[] track;
	/** Whether a chip card sits in the slot. */
	private boolean seated;
	/** When the transaction start (02 40) that waits for a card times out (ms), or 0 when none waits. */
	private long waitUntil;
	/** The last contactless or swipe transaction's result, which 03 40 answers. */
	private Result last;
	private final Deque<byte[]> unsolicited = new ArrayDeque<byte[]>();
	/** Tags of the running transaction, gathered from its commands. */
	private final Map<String, byte[]> txTags = new LinkedHashMap<String, byte[]>();
	/** The second response of a running transaction, handed out on the next poll. */
	private byte[] pending;
	/** Whether the reader runs test-kit (TTK) firmware, which tells its version (29 00) as 00 00, length, text. */
	public boolean ttk;
	/** How many transactions the VP8800 has started (02 05); its log (84 00..02) keeps one record of each that finished. */
	private int started;
	/** Whether a PIN, function-key, numeric-key or amount entry (62 01..04) waits for the user's keys. */
	private boolean keyEntry;
	/** Injected key data per key-injection step. */
	private final TreeMap<Integer, byte[]> injected = new TreeMap<Integer, byte[]>();
	/** Firmware blocks received by index since the loader was entered (7F 02), or null outside the loader. */
	private TreeMap<Integer, byte[]> fwBlocks;

	public StandInReader(ReaderInfo.DEVICE_TYPE type) {
		this.type = type;
		switch (type) {
			case DEVICE_UNIMAG:
			case DEVICE_UNIJACK:
			case DEVICE_BTMAG:
				family = Family.UM;
				break;
			case DEVICE_UNIPAY:
			case DEVICE_UNIPAY_USB:
			case DEVICE_MINISMART_II:
			case DEVICE_AUGUSTA:
			case DEVICE_BTPAY:
			case DEVICE_BTPAY_USB:
			case DEVICE_UNIMAG_PRO:
				family = Family.NGA;
				break;
			default:
				family = Family.IDG;
		}
		model = type.name().substring("DEVICE_".length());
		firmware = "SI-" + model + " v1.0." + type.ordinal();
		serial = String.format("SI%08d", 10000 + type.ordinal());
		atr = concat(new byte[] {0x3B, 0x0A}, ascii(serial));
		ksn = concat(new byte[] {(byte) 0xFF, (byte) 0xFF}, Arrays.copyOf(ascii(serial), 8));
		if (family == Family.IDG) {
			store("term").putAll(tags(TERMINAL, 0));
		} else {
			defaults(store(family == Family.UM ? "um" : "set73"));
		}
	}

	/**
	 * Answers one command. The frame is found by its marker (IDG) or its 02 … 03 bounds, so leading
	 * length or 0x55 preamble bytes are skipped; only an IDG reader knows the IDG frame. Returns null
	 * for no reply.
	 */
	public synchronized byte[] answer(byte[] received) {
		if (received == null) {
			return null;
		}
		commands.add(received.clone());
		int at = indexOf(received, IDG_MARK);
		if (family == Family.IDG && at >= 0 && received.length - at >= 16) {
			int len = u16(received, at + 12);
			int end = Math.min(received.length, at + 14 + len);
			return idg(received[at + 10] & 0xFF, received[at + 11] & 0xFF, Arrays.copyOfRange(received, at + 14, end));
		}
		if (family == Family.UM) {
			return um(received);
		}
		byte[] payload = ngaPayload(received);
		return payload == null || payload.length == 0 ? null : nga(payload);
	}

	/**
	 * Queues a swipe of trackData as this reader type reports it; later transactions carry it too. An IDG reader
	 * answers the waiting transaction start with an MSR block: 02 LL LH, card encode type 80, the tracks, LRC SUM 03.
	 */
	public synchronized void swipe(byte[] trackData) {
		track = trackData.clone();
		if (family == Family.IDG) {
			present(ngaFrame(concat(new byte[] {(byte) 0x80}, track)));
		} else if (type == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
			unsolicited.add(concat(new byte[] {0x02}, track, new byte[] {0x03}));
		} else if (family == Family.UM) {
			unsolicited.add(track.clone());
		} else {
			unsolicited.add(ngaFrame(track));
		}
	}

	/** Taps a contactless card with this track data (tag 56) on an IDG reader: the waiting transaction reads it. */
	public synchronized void tap(byte[] trackData) {
		track = trackData.clone();
		present(concat(new byte[1], tlvOf(cardTags(txTags))));
	}

	/** An IDG reader's card read: answers the waiting transaction start (or, with none, reports it unasked). */
	private void present(byte[] data) {
		waitUntil = 0;
		last = ok(data);
		unsolicited.add(idgFrame(0x02, 0x00, data));
	}

	/** Seats a chip card in the slot. */
	public synchronized void seatCard() {
		chipCard(true);
	}

	/** Takes the chip card out of the slot. */
	public synchronized void removeCard() {
		chipCard(false);
	}

	/** The ICC status follows the card; a MiniSmart II with notifications on (72 53 01 10 01) reports it unasked. */
	private void chipCard(boolean in) {
		seated = in;
		if (type == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II && Arrays.equals(store("set72").get("10"), new byte[] {0x01})) {
			unsolicited.add(ngaFrame(new byte[] {0x4E, 0x20, 0x00, (byte) (in ? 0x01 : 0x00)}));
		}
	}

	/** The reader asks the app for a PIN: a PIN request display (61 02) for PIN block format 00, sent unasked. */
	public synchronized void askForPin() {
		unsolicited.add(idgFrame(0x61, 0x02, new byte[1]));
	}

	/**
	 * The user types these keys on the PIN pad: the waiting key or PIN entry is answered with them
	 * (ASCII, in a 62 frame with status 00), queued unsolicited. Nothing happens when no entry waits.
	 */
	public synchronized void enterKeys(String digits) {
		if (keyEntry) {
			keyEntry = false;
			unsolicited.add(idgFrame(0x62, 0x00, ascii(digits)));
		}
	}

	/**
	 * Returns and removes the next queued unsolicited frame (card data), or null. A transaction start whose time has
	 * run out without a card is answered now with the timeout status 08.
	 */
	public synchronized byte[] nextUnsolicited() {
		if (waitUntil > 0 && System.currentTimeMillis() >= waitUntil) {
			waitUntil = 0;
			last = new Result(0x08, new byte[0]);
			unsolicited.add(idgFrame(0x02, 0x08, new byte[0]));
		}
		byte[] u = unsolicited.poll();
		if (u == pending) {
			pending = null;
		}
		return u;
	}

	// ---- IDG (ViVOtech2) commands

	private byte[] idg(int cmd, int sub, byte[] d) {
		Rule r = IDG_RULES.get(cmd << 8 | sub);
		if (cmd == 0xD0) {
			r = capkRule(sub);
			if (((sub & 0x20) != 0 || sub == 0x01 && type == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800) && d.length > 0) {
				// VP8800 form: the first byte names the domain (01 contactless, 02 contact), in its
				// contactless get (01) too.
				r = new Rule(r.op, "capk" + String.format("%02X", d[0]), r.key);
				d = Arrays.copyOfRange(d, 1, d.length);
			}
		}
		if (cmd == 0x7F) {
			Result res = firmware(sub, d);
			return idgFrame(cmd, res.status, res.data);
		}
		if (cmd == 0x83 && sub == 0x23) {
			return idgFrame(cmd, 0, driveSpace());
		}
		if (cmd == 0x85 && sub == 0x04) {
			// the certificate chain type: how many certificates are loaded (the reader's, a new root)
			return idgFrame(cmd, 0, new byte[] {(byte) (store("cert").size() + store("rootCert").size())});
		}
		if (cmd == 0x2C && (sub == 0x40 || sub == 0x41 && d.length > 2 && (d[0] == 0x06 || d[0] == 0x08))) {
			return idgFrame(cmd, 0, felica(sub, d));
		}
		if (cmd == 0x62) {
			// PIN pad: 01..04 start an entry that waits for keys, 00 cancels it
			keyEntry = sub >= 0x01 && sub <= 0x04;
		}
		if (r == null) {
			// Control commands (beep, LED, reboot, poll on demand, LCD, PIN, FeliCa, firmware
			// blocks …): acknowledged, their data kept under the command for a later look.
			store("idg" + String.format("%02X%02X", cmd, sub)).put("", d);
			return idgFrame(cmd, 0, new byte[0]);
		}
		Result res = run(r, d, cmd, sub);
		return res == null ? null : idgFrame(res.cmd >= 0 ? res.cmd : cmd, res.status, res.data);
	}

	/** The D0 CAPK family: the low 5 bits of the sub-command name the operation. */
	private static Rule capkRule(int sub) {
		switch (sub & 0x1F) {
			case 0x01:
			case 0x02:
				return new Rule(Op.GET, "capk01", Key.CAPK);
			case 0x03:
				return new Rule(Op.SET, "capk01", Key.CAPK);
			case 0x04:
				return new Rule(Op.DEL, "capk01", Key.CAPK);
			case 0x05:
				return new Rule(Op.CLEAR, "capk01", Key.ONE);
			case 0x07:
				return new Rule(Op.IDX, "capk01", Key.ONE);
			default:
				return new Rule(Op.RIDS, "capk01", Key.ONE);
		}
	}

	/** The outcome of one command: status (IDG status, or NGA 0 = ACK / else NAK code) and data. */
	private static final class Result {
		int status;
		byte[] data = new byte[0];
		int cmd = -1;

		Result(int status, byte[] data) {
			this.status = status;
			this.data = data;
		}
	}

	/** Carries out one table rule; shared by the IDG and NGA paths. Null: no reply yet. */
	private Result run(Rule r, byte[] d, int cmd, int sub) {
		Map<String, byte[]> s = r.store == null ? null : store(r.store);
		if ("crl".equals(r.store) && r.op != Op.COUNT) {
			return crl(s, r.op, r.key, d);
		}
		if ("emvAid".equals(r.store) && cmd == 0x60 && (r.op == Op.GET || r.op == Op.LIST)) {
			return emvAid(s, r.op, d);
		}
		String k = r.key == null ? "" : key(r.key, d);
		switch (r.op) {
			case SET:
				s.put(k, d);
				return ok(null);
			case SETGET:
				if (d.length > 0) {
					s.put(k, d);
					return ok(null);
				}
				return found(s.get(k));
			case GET:
				return found(s.get(k));
			case GROUPED:
				// one record, given as a group the way the list gives it
				return s.containsKey(k) ? ok(list(Collections.singletonMap(k, s.get(k)))) : found(null);
			case DEL:
				return s.remove(k) != null ? ok(null) : new Result(0x60, new byte[0]);
			case CLEAR:
				s.clear();
				return ok(null);
			case LIST:
				return ok(list(s));
			case KEYS:
				return ok(keys(s, null));
			case IDX:
				// the RID asked for, then its key indexes
				return ok(concat(Arrays.copyOf(d, Math.min(5, d.length)), keys(s, d)));
			case RIDS:
				// each RID once (5 bytes), in the order its first key was set
				ByteArrayOutputStream rids = new ByteArrayOutputStream();
				for (String rid : new java.util.LinkedHashSet<String>(ridsOf(s))) {
					byte[] b = Common.getBytesFromHexString(rid);
					rids.write(b, 0, b.length);
				}
				return ok(rids.toByteArray());
			case COUNT:
				return ok(new byte[] {(byte) (s.size() >> 8), (byte) s.size()});
			case MERGE:
				// IDG terminal data comes as "count 00 TLV…" (NEO2 sends the TLV alone)
				Map<String, byte[]> set = tags(d, 0);
				if (d.length > 2 && d[1] == 0x00 && tags(d, 2).size() == (d[0] & 0xFF)) {
					set = tags(d, 2);
				}
				s.putAll(set);
				return ok(null);
			case TLV:
				// contact (60 xx) terminal data is answered in the same "count 00 TLV…" form
				return ok(cmd == 0x60 ? concat(new byte[] {(byte) s.size(), 0x00}, tlvOf(s)) : tlvOf(s));
			case FW:
				return ok(ttk && cmd == 0x29 && sub == 0x00
						? concat(new byte[] {0x00, 0x00, (byte) firmware.length()}, ascii(firmware)) : ascii(firmware));
			case SERIAL:
				return ok(ascii(serial));
			case MODEL:
				return ok(ascii(model));
			case KSN:
				return ok(ksn);
			case KEY_KSN:
				// the named key's KSN: length 0D 00, key name index, KSN length 0A 00, KSN
				return ok(concat(new byte[] {0x0D, 0x00, d.length > 2 ? d[2] : 0, 0x0A, 0x00}, ksn));
			case KEY_STATUS:
				// the data key: 01 (loaded), then its KSN
				return ok(concat(new byte[] {0x01}, ksn));
			case BATTERY:
				return ok(ascii(BATTERY));
			case DRS:
				return ok(new byte[] {0x00});
			case KERNEL:
				return ok(Arrays.copyOf(sha256(ascii(firmware)), 8));
			case CHECK:
				return ok(Arrays.copyOf(sha256(allStored()), 8));
			case CSR:
				return ok(csr());
			case ATR:
				return ok(atr);
			case ICC:
				return ok(new byte[] {(byte) (seated ? 0x02 : 0x00)});
			case APDU:
				// NGA: a plain-data flag 00 before the response APDU
				return ok(concat(family == Family.IDG ? new byte[0] : new byte[1], new byte[] {(byte) 0x90, 0x00}));
			case RKI:
				return ok(inject(sub == 0x23 ? 2 : 3, d));
			case CTLS:
				// timeout, tags: waits for a card (swipe, tap) or the timeout
				txTags.clear();
				txTags.putAll(tags(d, 1));
				waitUntil = System.currentTimeMillis() + 1000L * (d.length > 0 ? d[0] & 0xFF : 0);
				return null;
			case EMV_NOW:
				// VP8800: 2-byte timeout, interface, 00 00 00, tags
				txTags.clear();
				txTags.putAll(tags(d, 6));
				started++;
				return last = logged(ok(concat(new byte[1], tlvOf(cardTags(txTags)))));
			case START:
				// fallback, timeout twice (2 bytes each), tags
				txTags.clear();
				return begin(tags(d, 5), 0x10);
			case AUTH:
				// force online, 2-byte timeout, tags
				return begin(tags(d, 3), 0x04);
			case COMPLETE:
				// result byte, tags
				return family == Family.IDG && cmd == 0x02 ? emvDone(tags(d, 1)) : begin(tags(d, 1), 0x02);
			case POLL:
				return poll();
			case RESULT:
				// the tag IDs (NGA: after count and 00); IDG answers a card-status byte first
				Map<String, byte[]> picked = pick(d, family == Family.IDG ? 0 : 2);
				return ok(concat(family == Family.IDG ? new byte[1] : new byte[0], tlvOf(picked)));
			case LAST:
				return last != null ? last : found(null);
			case CANCEL:
				waitUntil = 0;
				unsolicited.remove(pending);
				pending = null;
				txTags.clear();
				return ok(null);
			default:
				return ok(null);
		}
	}

	/**
	 * The .bin firmware commands (FwGetChallengeTask): 01 answers a challenge made from the serial
	 * number; 02 enters the loader; 03 keeps a block by its index; 04 checks the CRC-16 of the
	 * blocks received against the one sent and leaves the loader. Blocks or an end outside the
	 * loader, and a wrong CRC, are refused (status 0x01).
	 */
	private Result firmware(int sub, byte[] d) {
		switch (sub) {
			case 0x01:
				return ok(Arrays.copyOf(sha256(ascii("challenge/" + serial)), 8));
			case 0x02:
				fwBlocks = new TreeMap<Integer, byte[]>();
				return ok(null);
			case 0x03:
				if (fwBlocks == null || d.length < 3) {
					return new Result(0x01, new byte[0]);
				}
				fwBlocks.put(u16(d, 0), Arrays.copyOfRange(d, 2, d.length));
				return ok(null);
			case 0x04:
				if (fwBlocks == null || d.length < 2) {
					return new Result(0x01, new byte[0]);
				}
				short crc = (short) -1;
				for (byte[] b : fwBlocks.values()) {
					for (byte x : b) {
						crc = Common.crc_Update(crc, x);
					}
				}
				fwBlocks = null;
				return (crc & 0xFFFF) == u16(d, 0) ? ok(null) : new Result(0x01, new byte[0]);
			default:
				return new Result(0x01, new byte[0]);
		}
	}

	/** VP8800 drive space: free and used bytes as ASCII decimals split by a zero; stored names count as used. */
	private byte[] driveSpace() {
		int used = 0;
		for (String k : store("dir").keySet()) {
			used += k.length() / 2;
		}
		for (String k : store("file").keySet()) {
			used += k.length() / 2;
		}
		return concat(ascii(Integer.toString(DRIVE_SIZE - used)), new byte[1], ascii(Integer.toString(used)));
	}

	/**
	 * FeliCa on the card in the field, whose IDm comes from the serial number. 2C 40 (poll)
	 * answers 01 IDm PMm. 2C 41 carries the card command: 06 reads and 08 writes 16-byte blocks,
	 * kept per service code and block number; answers 07 / 09 IDm 00 00 (then count and blocks).
	 */
	private byte[] felica(int sub, byte[] d) {
		byte[] idm = Arrays.copyOf(ascii(serial), 8);
		if (sub == 0x40) {
			return concat(new byte[] {0x01}, idm, new byte[8]);
		}
		int ns = d[1] & 0xFF;
		int p = 3 + 2 * ns;
		int n = p - 1 < d.length ? d[p - 1] & 0xFF : 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < n && p + 1 < d.length; i++) {
			int len = (d[p] & 0x80) != 0 ? 2 : 3;
			int s = 2 + 2 * (d[p] & 0x0F);
			String k = hex(Arrays.copyOfRange(d, s, Math.min(s + 2, d.length)))
					+ hex(Arrays.copyOfRange(d, p + 1, Math.min(p + len, d.length)));
			if (d[0] == 0x08) {
				store("felica").put(k, Arrays.copyOfRange(d, d.length - 16, d.length));
			} else {
				byte[] b = store("felica").get(k);
				out.write(b != null ? b : new byte[16], 0, 16);
			}
			p += len;
		}
		byte[] head = concat(new byte[] {(byte) (d[0] + 1)}, idm, new byte[2]);
		return d[0] == 0x08 ? head : concat(head, new byte[] {(byte) n}, out.toByteArray());
	}

	/**
	 * The contact CRL (60 0C/0D/0E, VP8800 84 04..07, legacy 72 46 85 xx): 9-byte entries (RID,
	 * index, serial number), kept one by one. The set and the list carry a 2-byte little-endian
	 * length first (not on the VP8800), and so does the removal on the MiniSmart II and Augusta. A
	 * removal names whole entries, or (VP8800 84 05, legacy 72 46 85 05) 6-byte units (RID, index)
	 * with no length whose entries all go.
	 */
	private Result crl(Map<String, byte[]> s, Op op, Key key, byte[] d) {
		boolean vp8800 = type == ReaderInfo.DEVICE_TYPE.DEVICE_VP8800;
		if (op == Op.LIST) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (byte[] e : s.values()) {
				out.write(e, 0, e.length);
			}
			byte[] all = out.toByteArray();
			return ok(vp8800 ? all : concat(new byte[] {(byte) all.length, (byte) (all.length >> 8)}, all));
		}
		if (op == Op.CLEAR) {
			s.clear();
			return ok(null);
		}
		boolean removeLength = type == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || type == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA;
		int unit = key == Key.CAPK ? 6 : 9;
		boolean found = false;
		for (int i = (op == Op.SET ? !vp8800 : removeLength && unit == 9) ? 2 : 0; i + unit <= d.length; i += unit) {
			byte[] e = Arrays.copyOfRange(d, i, i + unit);
			String named = hex(e);
			if (op == Op.SET) {
				s.put(named, e);
				continue;
			}
			for (Iterator<String> k = s.keySet().iterator(); k.hasNext();) {
				if (k.next().startsWith(named)) {
					k.remove();
					found = true;
				}
			}
		}
		return op == Op.SET || found ? ok(null) : new Result(0x60, new byte[0]);
	}

	/**
	 * The contact AID get (60 01) and list (60 07). A record is kept as set: "len 00 AID count 00
	 * TLV…"; the get answers its "count 00 TLV…" part, the list one 9F06 item per AID.
	 */
	private static Result emvAid(Map<String, byte[]> s, Op op, byte[] d) {
		if (op == Op.LIST) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (String k : s.keySet()) {
				byte[] t = tlv("9F06", Common.getBytesFromHexString(k));
				out.write(t, 0, t.length);
			}
			return ok(out.toByteArray());
		}
		byte[] rec = s.get(key(Key.AID, d));
		return rec == null ? found(null) : ok(Arrays.copyOfRange(rec, Math.min(rec.length, 2 + (rec[0] & 0xFF)), rec.length));
	}

	/** VP8800 02 06: completes at once with the result in the reply. */
	private Result emvDone(Map<String, byte[]> tags) {
		txTags.putAll(tags);
		return logged(ok(concat(new byte[1], tlvOf(cardTags(txTags)))));
	}

	/** A VP8800 result (00, tags) that finishes the transaction: its tags are the transaction's log record. */
	private Result logged(Result res) {
		store("log").put(Integer.toString(started), Arrays.copyOfRange(res.data, 1, res.data.length));
		return res;
	}

	/**
	 * Starts a step of an EMV transaction: the command's tags join the transaction's, and the
	 * outcome (result code rc in DFEE25) is sent unsolicited, unless a poll fetches it first.
	 * IDG answers 0x63 (in progress), NGA an ACK; the NGA outcome is 06, 00 rc, attribute 00, tags.
	 */
	private Result begin(Map<String, byte[]> tags, int rc) {
		txTags.putAll(tags);
		Map<String, byte[]> out = cardTags(txTags);
		out.put("DFEE25", new byte[] {0x00, (byte) rc});
		boolean idg = family == Family.IDG;
		pending = idg ? idgFrame(0x60, 0x00, concat(new byte[1], tlvOf(out)))
				: ngaFrame(concat(new byte[] {0x06, 0x00, (byte) rc, 0x00}, tlvOf(out)));
		unsolicited.add(pending);
		return idg ? new Result(0x63, new byte[0]) : ok(null);
	}

	/** Hands out the pending second response, if any. */
	private Result poll() {
		byte[] p = pending;
		pending = null;
		if (p == null) {
			return new Result(0x60, new byte[0]);
		}
		unsolicited.remove(p);
		if (family != Family.IDG) {
			return ok(Arrays.copyOfRange(p, 4, p.length - 3));
		}
		Result res = new Result(p[11], Arrays.copyOfRange(p, 14, 14 + u16(p, 12)));
		res.cmd = p[10] & 0xFF;
		return res;
	}

	/** The transaction tags the command lists (tag IDs back to back from at), or all of them. */
	private Map<String, byte[]> pick(byte[] d, int at) {
		Map<String, byte[]> out = new LinkedHashMap<String, byte[]>();
		int p = at;
		while (p < d.length) {
			int t = tagEnd(d, p);
			if (t < 0) {
				break;
			}
			String tag = hex(Arrays.copyOfRange(d, p, t));
			if (txTags.containsKey(tag)) {
				out.put(tag, txTags.get(tag));
			}
			p = t;
		}
		return out.isEmpty() ? cardTags(txTags) : out;
	}

	/** The given tags plus the card's own data (tag 56, its track data) when a card was swiped. */
	private Map<String, byte[]> cardTags(Map<String, byte[]> in) {
		Map<String, byte[]> out = new LinkedHashMap<String, byte[]>(in);
		if (track != null) {
			out.put("56", track);
		}
		return out;
	}

	/** Keeps key-injection data for a step; answers the step and its data's SHA-256 (step 3 adds the KSN). */
	private byte[] inject(int step, byte[] data) {
		injected.put(step, data);
		byte[] out = concat(new byte[] {(byte) step}, sha256(data));
		if (step == 3) {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (byte[] k : injected.values()) {
				all.write(k, 0, k.length);
			}
			ksn = Arrays.copyOf(sha256(all.toByteArray()), 10);
			out = concat(out, ksn);
		}
		return out;
	}

	// ---- NGA (02 LL LH … LRC SUM 03) commands

	private byte[] nga(byte[] p) {
		Result res = null;
		if (p[0] == 0x7A && p.length >= 2) {
			// key injection answers in the legacy frame on every reader
			return ngaFrame(concat(new byte[] {0x06}, inject(p[1] & 0xFF, Arrays.copyOfRange(p, 2, p.length))));
		} else if (p[0] == 0x7F && p.length >= 2) {
			res = firmware(p[1] & 0xFF, Arrays.copyOfRange(p, 2, p.length));
		} else if (p.length >= 3 && (p[1] == 0x52 || p[1] == 0x53)) {
			res = setting(String.format("%02X", p[0]), p[1] == 0x53, p[2] == 0x00, Arrays.copyOfRange(p, 3, p.length));
		} else if (hex(p).startsWith("734651") && (type == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA
				|| type == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II)) {
			// Augusta's swipe poll: the card data of a swipe, else a NAK
			byte[] card = unsolicited.poll();
			if (card != null) {
				return card;
			}
			res = new Result(0x60, new byte[0]);
		} else if (hex(p).startsWith("724601") && tags(p, 7).containsKey("9F02")) {
			// BTPay contact start: 72 46 01 <timeout> <timeout> <tags>, told from 72 46 01 0x by its amount
			txTags.clear();
			res = begin(tags(p, 7), 0x10);
		} else {
			Rule r = null;
			String h = hex(p);
			int n = Math.min(h.length(), 8);
			for (; n >= 4 && r == null; n -= 2) {
				r = NGA_RULES.get(h.substring(0, n));
			}
			n += 2;
			if ((type == ReaderInfo.DEVICE_TYPE.DEVICE_MINISMART_II || type == ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA)
					&& h.startsWith("72468504")) {
				// the MiniSmart II and Augusta list their CRL with 72 46 85 01 and clear it with 85 04
				r = new Rule(Op.CLEAR, "crl", Key.ONE);
			}
			if (r != null) {
				res = run(r, Arrays.copyOfRange(p, n / 2, p.length), 0, 0);
			} else {
				// MSR swipe start/cancel, beeper, LEDs, reboot, power, firmware blocks …: acknowledged.
				store("nga" + h.substring(0, Math.min(h.length(), 6))).put("", p);
				res = ok(null);
			}
		}
		if (family == Family.IDG) {
			// an IDG reader frames its reply its own way, whatever form the command came in
			return idgFrame(p[0] & 0xFF, res.status & 0xFF, res.data);
		}
		if (res.status != 0) {
			return ngaFrame(new byte[] {0x15, (byte) (res.status >> 8), (byte) res.status});
		}
		return ngaFrame(concat(new byte[] {0x06}, res.data));
	}

	/**
	 * The legacy settings rule: "F 52 01 ID" gets function ID, "F 53 01 ID LEN VAL" sets it,
	 * "F 52 00" lists all as ID LEN VAL and "F 53 00" restores the defaults (MSR_DEFAULTS, else none). F is
	 * the command family (72 ICC, 73 MSR, 78 device, 7D audio). A get answers "52 01 ID LEN VAL".
	 */
	private Result setting(String fam, boolean set, boolean all, byte[] d) {
		Map<String, byte[]> s = store("set" + fam);
		if (all) {
			if (set) {
				s.clear();
				if ("73".equals(fam)) {
					defaults(s);
				}
				return ok(null);
			}
			return ok(concat(new byte[] {0x52, 0x00}, entries(s)));
		}
		if (d.length < 1) {
			return ok(null);
		}
		String id = String.format("%02X", d[0]);
		if (set) {
			int len = d.length > 1 ? d[1] & 0xFF : 0;
			s.put(id, Arrays.copyOfRange(d, Math.min(2, d.length), Math.min(d.length, 2 + len)));
			return ok(null);
		}
		byte[] v = s.get(id);
		if (v == null) {
			v = new byte[0];
		}
		return ok(concat(new byte[] {0x52, 0x01, d[0], (byte) v.length}, v));
	}

	// ---- UniMag / UniJack / BTMag (02 52|53 … 03 LRC; replies ACK first)

	private byte[] um(byte[] in) {
		int s = -1;
		for (int i = 0; i < in.length; i++) {
			if (in[i] == 0x02) {
				s = i;
				break;
			}
		}
		int e = -1;
		for (int i = in.length - 1; i > s && s >= 0; i--) {
			if (in[i] == 0x03) {
				e = i;
				break;
			}
		}
		if (s < 0 || e < 0 || e - s < 2) {
			// Raw control bytes (swipe start, cancel …) are acknowledged.
			return new byte[] {0x06};
		}
		if (e == in.length - 1 && e - s >= 3 && e - 1 > s && in[e - 1] == 0x03) {
			e--; // the LRC itself was 03
		}
		byte[] b = Arrays.copyOfRange(in, s + 1, e);
		Map<String, byte[]> st = store("um");
		int f = b.length > 1 ? b[1] & 0xFF : 0;
		if (b[0] == 0x53 && b.length == 2 && f == 0x18) {
			defaults(st); // restore the defaults
			return new byte[] {0x06};
		}
		if (b[0] == 0x53 && b.length >= 2) {
			int len = b.length > 2 ? b[2] & 0xFF : 0;
			st.put(String.format("%02X", f), Arrays.copyOfRange(b, Math.min(3, b.length), Math.min(b.length, 3 + len)));
			return new byte[] {0x06};
		}
		if (b[0] != 0x52 || b.length < 2) {
			return new byte[] {0x06};
		}
		byte[] v;
		if (f == 0x22) {
			v = ascii(firmware);
		} else if (f == 0x4E) {
			v = ascii(serial);
			if (type == ReaderInfo.DEVICE_TYPE.DEVICE_BTMAG) {
				v = concat(new byte[] {0x52, 0x4E, (byte) v.length}, v);
			}
		} else if (f == 0x51) {
			v = ksn;
		} else if (f == 0x1F) {
			byte[] all = entries(st);
			v = concat(new byte[] {0x52, 0x1F, (byte) all.length}, all);
		} else {
			v = st.get(String.format("%02X", f));
			if (v == null) {
				v = new byte[0];
			}
		}
		byte[] body = concat(new byte[] {0x02}, v, new byte[] {0x03});
		return concat(new byte[] {0x06}, body, new byte[] {lrc(body, 0, body.length)});
	}

	// ---- stores and keys

	private Map<String, byte[]> store(String name) {
		Map<String, byte[]> s = stores.get(name);
		if (s == null) {
			s = new LinkedHashMap<String, byte[]>();
			stores.put(name, s);
		}
		return s;
	}

	/** The key of the record a command names. */
	private static String key(Key k, byte[] d) {
		switch (k) {
			case FIRST:
				return d.length > 0 ? String.format("%02X", d[0]) : "";
			case CAPK:
				return hex(Arrays.copyOf(d, Math.min(6, d.length)));
			case AID:
				return aidKey(d);
			case GROUP:
				return groupKey(d);
			case DATA:
				return hex(d);
			default:
				return "";
		}
	}

	/** An AID: the 9F06 value, else a length-prefixed AID ("len 00 aid …", legacy "len aid …"), else the data itself. */
	private static String aidKey(byte[] d) {
		int at = indexOf(d, new byte[] {(byte) 0x9F, 0x06});
		if (at >= 0 && at + 2 < d.length) {
			int len = d[at + 2] & 0xFF;
			return hex(Arrays.copyOfRange(d, at + 3, Math.min(d.length, at + 3 + len)));
		}
		if (d.length > 2 && d[1] == 0x00 && (d[0] & 0xFF) <= d.length - 2 && (d[0] & 0xFF) >= 5) {
			return hex(Arrays.copyOfRange(d, 2, 2 + (d[0] & 0xFF)));
		}
		if (d.length > 5 && (d[0] & 0xFF) >= 5 && (d[0] & 0xFF) <= Math.min(16, d.length - 1)) {
			return hex(Arrays.copyOfRange(d, 1, 1 + (d[0] & 0xFF)));
		}
		return hex(d);
	}

	/** A configuration group: the value of FFE4 (or DFEE2D), else the first TLV's value, else the data. */
	private static String groupKey(byte[] d) {
		for (byte[] mark : new byte[][] {{(byte) 0xFF, (byte) 0xE4}, {(byte) 0xDF, (byte) 0xEE, 0x2D}}) {
			int at = indexOf(d, mark);
			if (at >= 0 && at + mark.length < d.length) {
				int len = d[at + mark.length] & 0xFF;
				int from = at + mark.length + 1;
				return hex(Arrays.copyOfRange(d, from, Math.min(d.length, from + len)));
			}
		}
		Map<String, byte[]> t = tags(d, 0);
		return t.isEmpty() ? hex(d) : hex(t.values().iterator().next());
	}

	/**
	 * All records of a store as groups: each record set as "FFE4 …" or "DFEE2D …" flat TLV is
	 * given inside a constructed group of the same tag, others inside FFE4.
	 */
	private static byte[] list(Map<String, byte[]> s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] rec : s.values()) {
			boolean dfee2d = rec.length > 2 && (rec[0] & 0xFF) == 0xDF && (rec[1] & 0xFF) == 0xEE && rec[2] == 0x2D;
			byte[] g = tlv(dfee2d ? "DFEE2D" : "FFE4", rec);
			out.write(g, 0, g.length);
		}
		return out.toByteArray();
	}

	/** The keys of a store back to back (CAPKs: RID + index, 6 bytes each); with rid, only its indexes. */
	private static byte[] keys(Map<String, byte[]> s, byte[] rid) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String k : s.keySet()) {
			byte[] b = Common.getBytesFromHexString(k);
			if (b == null) {
				continue;
			}
			if (rid != null && rid.length > 0) {
				if (b.length == 6 && Arrays.equals(Arrays.copyOf(b, 5), Arrays.copyOf(rid, 5))) {
					out.write(b[5]);
				}
			} else {
				out.write(b, 0, b.length);
			}
		}
		return out.toByteArray();
	}

	/** The RID (first 5 bytes) of every CAPK key of a store. */
	private static List<String> ridsOf(Map<String, byte[]> s) {
		List<String> out = new ArrayList<String>();
		for (String k : s.keySet()) {
			if (k.length() >= 10) {
				out.add(k.substring(0, 10));
			}
		}
		return out;
	}

	/** Puts the MSR defaults back in a settings store, in place of what it held. */
	private static void defaults(Map<String, byte[]> s) {
		s.clear();
		for (String d : MSR_DEFAULTS) {
			s.put(d.substring(0, 2), Common.getBytesFromHexString(d.substring(2)));
		}
	}

	/**
	 * A certificate signing request for the reader's key, six strings each after its 2-byte length:
	 * common name (serial), model, firmware, public key, digest, signature.
	 */
	private byte[] csr() {
		byte[] key = sha256(ascii("key/" + serial));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String f : new String[] {serial, model, firmware, hex(key), "SHA-256", hex(sha256(concat(ascii(serial), key)))}) {
			byte[] b = ascii(f);
			out.write(b.length >> 8);
			out.write(b.length);
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	/** Settings as ID LEN VAL entries. */
	private static byte[] entries(Map<String, byte[]> s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, byte[]> e : s.entrySet()) {
			out.write(Integer.parseInt(e.getKey(), 16));
			out.write(e.getValue().length);
			out.write(e.getValue(), 0, e.getValue().length);
		}
		return out.toByteArray();
	}

	/** All configuration stored, in a fixed order: the basis of the check values. */
	private byte[] allStored() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, Map<String, byte[]>> s : new TreeMap<String, Map<String, byte[]>>(stores).entrySet()) {
			if (s.getKey().startsWith("idg") || s.getKey().startsWith("nga")) {
				continue; // control commands are no configuration
			}
			for (Map.Entry<String, byte[]> e : s.getValue().entrySet()) {
				byte[] k = ascii(s.getKey() + e.getKey());
				out.write(k, 0, k.length);
				out.write(e.getValue(), 0, e.getValue().length);
			}
		}
		return out.toByteArray();
	}

	private static Result ok(byte[] data) {
		return new Result(0, data == null ? new byte[0] : data);
	}

	/** A get's answer: the record, or status 0x60 (not found). */
	private static Result found(byte[] rec) {
		return rec != null ? ok(rec) : new Result(0x60, new byte[0]);
	}

	// ---- TLV

	/** The BER-TLV items of d from offset at (where the command's layout puts them), up to the first that does not fit. */
	private static Map<String, byte[]> tags(byte[] d, int at) {
		Map<String, byte[]> out = new LinkedHashMap<String, byte[]>();
		int p = at;
		while (p < d.length) {
			int t = tagEnd(d, p);
			if (t < 0 || t >= d.length) {
				break;
			}
			int len = d[t] & 0xFF;
			int v = t + 1;
			if (len > 0x80) {
				int n = len & 0x7F;
				if (n > 3 || v + n > d.length) {
					break;
				}
				len = 0;
				for (int i = 0; i < n; i++) {
					len = len << 8 | (d[v + i] & 0xFF);
				}
				v += n;
			} else if (len == 0x80) {
				break;
			}
			if (v + len > d.length) {
				break;
			}
			out.put(hex(Arrays.copyOfRange(d, p, t)), Arrays.copyOfRange(d, v, v + len));
			p = v + len;
		}
		return out;
	}

	/**
	 * End of the tag at p (multi-byte tags: first byte xx1F, then bytes with bit 0x80 set; the
	 * reader's FFxx tags other than FFEE have two bytes), or -1.
	 */
	private static int tagEnd(byte[] d, int p) {
		if (p >= d.length) {
			return -1;
		}
		int q = p + 1;
		if (d[p] == (byte) 0xFF && q < d.length && d[q] != (byte) 0xEE) {
			q++;
		} else if ((d[p] & 0x1F) == 0x1F) {
			while (q < d.length && (d[q] & 0x80) != 0) {
				q++;
			}
			q++;
		}
		return q <= d.length ? q : -1;
	}

	private static byte[] tlv(String tag, byte[] value) {
		int n = value.length;
		byte[] len = n < 0x80 ? new byte[] {(byte) n}
				: n < 0x100 ? new byte[] {(byte) 0x81, (byte) n} : new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n};
		return concat(Common.getBytesFromHexString(tag), len, value);
	}

	private static byte[] tlvOf(Map<String, byte[]> m) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, byte[]> e : m.entrySet()) {
			byte[] t = tlv(e.getKey(), e.getValue());
			out.write(t, 0, t.length);
		}
		return out.toByteArray();
	}

	// ---- framing

	/** An IDG reply: "ViVOtech2\0", command, status, BE length, data, CRC-16/CCITT-FALSE. */
	private static byte[] idgFrame(int cmd, int status, byte[] data) {
		return Common.grsiP2Command((byte) cmd, (byte) status, data);
	}

	/** An NGA frame around payload: 02 LL LH payload LRC SUM 03. */
	private static byte[] ngaFrame(byte[] payload) {
		int sum = 0;
		for (byte b : payload) {
			sum += b & 0xFF;
		}
		return concat(new byte[] {0x02, (byte) payload.length, (byte) (payload.length >> 8)}, payload,
				new byte[] {lrc(payload, 0, payload.length), (byte) sum, 0x03});
	}

	/** The payload of the first well-formed NGA frame in data, or null. */
	private static byte[] ngaPayload(byte[] data) {
		for (int i = 0; i + 6 <= data.length; i++) {
			if (data[i] != 0x02) {
				continue;
			}
			int len = (data[i + 1] & 0xFF) | (data[i + 2] & 0xFF) << 8;
			int end = i + 3 + len;
			if (end + 3 <= data.length && data[end + 2] == 0x03) {
				return Arrays.copyOfRange(data, i + 3, end);
			}
		}
		return null;
	}

	private static byte lrc(byte[] d, int from, int to) {
		byte x = 0;
		for (int i = from; i < to; i++) {
			x ^= d[i];
		}
		return x;
	}

	// ---- small helpers

	private static int u16(byte[] d, int at) {
		return (d[at] & 0xFF) << 8 | (d[at + 1] & 0xFF);
	}

	private static int indexOf(byte[] data, byte[] pattern) {
		outer:
		for (int i = 0; i + pattern.length <= data.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String hex(byte[] b) {
		return Common.getHexStringFromBytes(b);
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
