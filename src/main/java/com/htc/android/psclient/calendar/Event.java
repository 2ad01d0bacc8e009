/*
 * Converts calendar events between calendar-provider rows and vCalendar 1.0 text. The cursor
 * constructor reads a stored row and the string constructor parses incoming text. getContent
 * renders either kind back to text, and getHash checksums that text, so any change in a written
 * field changes the hash. getEventCV and getAlarmCV produce the rows to store. Rules, date lists
 * and alarm offsets pass through paired helpers that switch between the two forms, each undoing
 * the other's change.
 */
package com.htc.android.psclient.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Calendar.Events;
import android.provider.Calendar.Reminders;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.htc.android.psclient.common.PSCommon;
import com.htc.android.psclient.util.CodedException;
import com.htc.android.psclient.util.HashItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.CRC32;

import org.apache.commons.codec.net.QuotedPrintableCodec;

/**
 * One calendar event, read from an event row or parsed from vCalendar 1.0 text. The calendar
 * stores rules in RFC 2445 form and lists comma separated; the text carries the vCalendar 1.0
 * forms. All-day events are dates at UTC midnight; timed events go out in UTC.
 */
public class Event implements HashItem {
	private static String TAG = "PCSC Event";

	/**
	 * Stays 0 for an event parsed from text; only the cursor constructor sets it.
	 */
	private int _id;
	public String uid;
	public String summary;
	public Time dtStart;
	public Time dtEnd;
	public String duration;
	public String location;
	public String description;
	public boolean isAllDay;
	public String timezone;
	public boolean hasAlarm;
	/**
	 * Minutes before the start; for all-day events before local midnight of the start day.
	 */
	public int alarm;
	public String rRule;
	public String rDate;
	public String exRule;
	public String exDate;

	/**
	 * The cursor must be on a row of the events table. The alarm is read from the event's first
	 * reminder only when hasAlarm is set.
	 */
	public Event(Cursor cur, Context context) {
		// getColumnIndexOrThrow throws IllegalArgumentException when a column is not in the
		// cursor, so the query must select every column read here.
		_id = cur.getInt(cur.getColumnIndexOrThrow(Events._ID));
		uid = getString(cur, Events.ICAL_GUID);
		summary = getString(cur, Events.TITLE);
		location = getString(cur, Events.EVENT_LOCATION);
		description = getString(cur, Events.DESCRIPTION);
		duration = getString(cur, Events.DURATION);
		timezone = getString(cur, Events.EVENT_TIMEZONE);
		rRule = getString(cur, Events.RRULE);
		rDate = getString(cur, Events.RDATE);
		exRule = getString(cur, Events.EXRULE);
		exDate = getString(cur, Events.EXDATE);
		// ALL_DAY is read before DTSTART and DTEND because toTime needs the flag.
		isAllDay = cur.getInt(cur.getColumnIndexOrThrow(Events.ALL_DAY)) == 1;
		dtStart = toTime(cur.getLong(cur.getColumnIndexOrThrow(Events.DTSTART)), isAllDay);
		// DTEND may be null on a row that stores a duration instead. dtEnd then stays null, and
		// getContent derives the end from duration.
		int end = cur.getColumnIndexOrThrow(Events.DTEND);
		if (!cur.isNull(end))
			dtEnd = toTime(cur.getLong(end), isAllDay);
		hasAlarm = cur.getInt(cur.getColumnIndexOrThrow(Events.HAS_ALARM)) == 1;
		if (hasAlarm) {
			// Only the first reminder row counts. alarm stays 0 if the query returns null or no
			// rows.
			Cursor rem = context.getContentResolver().query(Reminders.CONTENT_URI, new String[] { Reminders.MINUTES },
					Reminders.EVENT_ID + "=?", new String[] { String.valueOf(_id) }, null);
			try {
				if (rem != null && rem.moveToFirst())
					alarm = rem.getInt(0);
			} finally {
				if (rem != null && !rem.isClosed())
					rem.close();
			}
		}
	}

	/**
	 * Parses the first VEVENT of a vCalendar 1.0 text. A text without a VEVENT holding DTSTART
	 * throws CodedException, so nothing is stored for it. A recurring event keeps its length as
	 * duration instead of DTEND, as the calendar wants it.
	 */
	public Event(String vCal) {
		// Holds the first alarm run time found. Minutes are worked out only after the loop,
		// because alarmBase needs dtStart and isAllDay.
		String alarmTime = null;
		boolean inEvent = false;
		// unfold has already joined continuation lines, so each entry is one whole property.
		for (String line : unfold(vCal)) {
			if (line.trim().equalsIgnoreCase("BEGIN:VEVENT")) {
				inEvent = true;
				continue;
			}
			// Parsing stops at the first END:VEVENT, so later events in the same text are ignored.
			if (line.trim().equalsIgnoreCase("END:VEVENT"))
				break;
			int colon = line.indexOf(':');
			// Lines before BEGIN:VEVENT and lines without a colon are skipped. The split is at the
			// first colon, so a value may itself contain colons.
			if (!inEvent || colon < 0)
				continue;
			// Only the head is upper-cased, so property and parameter names match in any case
			// while values keep theirs.
			String head = line.substring(0, colon).toUpperCase();
			String value = line.substring(colon + 1);
			if (head.contains("QUOTED-PRINTABLE"))
				value = qpDecoded(head, value);
			// For "DTSTART;VALUE=DATE" the name is "DTSTART". Names that match no branch below are
			// dropped. Rules are turned into RFC 2445 form, and RDATE and EXDATE swap vCalendar's
			// ';' separators for the calendar's ','.
			String name = head.split(";")[0].trim();

			if (name.equals("UID"))
				uid = value;
			else if (name.equals("SUMMARY"))
				summary = value;
			else if (name.equals("LOCATION"))
				location = value;
			else if (name.equals("DESCRIPTION"))
				description = value;
			else if (name.equals("DTSTART"))
				dtStart = parseTime(value);
			else if (name.equals("DTEND"))
				dtEnd = parseTime(value);
			else if (name.equals("DURATION"))
				duration = value.trim();
			else if (name.equals("RRULE"))
				rRule = toRfcRule(value);
			else if (name.equals("EXRULE"))
				exRule = toRfcRule(value);
			else if (name.equals("RDATE"))
				rDate = value.trim().replace(";", ",");
			else if (name.equals("EXDATE"))
				exDate = value.trim().replace(";", ",");
			else if ((name.equals("AALARM") || name.equals("DALARM")) && alarmTime == null
					&& value.split(";")[0].trim().length() > 0)
				// The run time is the first of the alarm's fields; the first alarm given counts.
				alarmTime = value.split(";")[0];
		}

		// Every later step reads dtStart, so a text without it is refused here with code 415.
		if (dtStart == null) {
			if (PSCommon.debug) Log.e(TAG, "No VEVENT with DTSTART in: " + vCal);
			throw new CodedException(415, "Calendar item holds no VEVENT with DTSTART.");
		}
		// parseTime marks an 8-character YYYYMMDD value as all-day, so a date-only DTSTART makes
		// the whole event all-day.
		isAllDay = dtStart.allDay;
		// All-day events are stored in UTC; timed ones in the device's current zone.
		timezone = isAllDay ? Time.TIMEZONE_UTC : Time.getCurrentTimezone();
		// Only a recurring event with no DURATION of its own gets one derived. For example, a
		// timed start of 10:00 and end of 11:30 give secs 5400 and "P5400S". An all-day span of
		// two days gives 172800 / 86400 = "P2D".
		if (duration == null && dtEnd != null && (rRule != null || rDate != null)) {
			long secs = (dtEnd.toMillis(false) - dtStart.toMillis(false)) / 1000;
			duration = isAllDay ? "P" + (secs / 86400) + "D" : "P" + secs + "S";
			dtEnd = null;
		}
		if (alarmTime != null) {
			hasAlarm = true;
			// A start of 10:00 with an alarm at 09:45 gives 900000 ms / 60000 = 15 minutes. An
			// alarm after the base gives a negative count.
			alarm = (int) ((alarmBase() - parseTime(alarmTime).toMillis(false)) / 60000);
		}
	}

	public int getId() {
		return _id;
	}

	/**
	 * The event as vCalendar 1.0 text. Without DTEND the end is DTSTART plus the duration.
	 */
	public String getContent() {
		// Lines end in CRLF throughout. append skips empty values, so only fields that are set are
		// written.
		StringBuilder sb = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n");
		append(sb, "UID", uid);
		append(sb, "SUMMARY", summary);
		append(sb, "LOCATION", location);
		append(sb, "DESCRIPTION", description);
		long start = dtStart.toMillis(false);
		append(sb, "DTSTART", format(start, isAllDay));
		// With DTEND absent, the end is start plus the duration: "P5400S" adds 5,400,000 ms. With
		// neither DTEND nor duration, no DTEND line is written.
		if (dtEnd != null)
			append(sb, "DTEND", format(dtEnd.toMillis(false), isAllDay));
		else if (duration != null)
			append(sb, "DTEND", format(start + durationMillis(duration), isAllDay));
		// toVcalRule returns null for null, so append then writes nothing. A rule without '=' is
		// written unchanged.
		append(sb, "RRULE", toVcalRule(rRule));
		append(sb, "EXRULE", toVcalRule(exRule));
		append(sb, "RDATE", rDate == null ? null : rDate.replace(",", ";"));
		append(sb, "EXDATE", exDate == null ? null : exDate.replace(",", ";"));
		if (hasAlarm)
			append(sb, "AALARM", format(alarmBase() - alarm * 60000L, false) + ";;;");
		sb.append("END:VEVENT\r\nEND:VCALENDAR\r\n");
		return sb.toString();
	}

	public long getHash() {
		CRC32 crc = new CRC32();
		// getBytes uses the platform default charset. Reordering or reformatting fields in
		// getContent would change the hash of every event.
		crc.update(getContent().getBytes());
		return crc.getValue();
	}

	public boolean gethasAlarm() {
		return hasAlarm;
	}

	/**
	 * Every event column the text carries, absent ones as null, so a Replace clears them.
	 */
	public ContentValues getEventCV() {
		ContentValues cv = new ContentValues();
		cv.put(Events.ICAL_GUID, uid);
		cv.put(Events.TITLE, summary);
		// dtStart is never null here: the string constructor throws before it could be, and the
		// cursor constructor always sets it.
		cv.put(Events.DTSTART, dtStart.toMillis(false));
		// A recurring event parsed from text had dtEnd cleared, so DTEND goes in as null beside
		// its duration.
		cv.put(Events.DTEND, dtEnd == null ? null : dtEnd.toMillis(false));
		cv.put(Events.DURATION, duration);
		cv.put(Events.EVENT_LOCATION, location);
		cv.put(Events.DESCRIPTION, description);
		cv.put(Events.ALL_DAY, isAllDay ? 1 : 0);
		cv.put(Events.EVENT_TIMEZONE, timezone);
		cv.put(Events.HAS_ALARM, hasAlarm ? 1 : 0);
		cv.put(Events.RRULE, rRule);
		cv.put(Events.RDATE, rDate);
		cv.put(Events.EXRULE, exRule);
		cv.put(Events.EXDATE, exDate);
		return cv;
	}

	/**
	 * The reminder row for the given event, or null when the event has no alarm.
	 */
	public ContentValues getAlarmCV(long eventId) {
		if (!hasAlarm)
			return null;
		ContentValues cv = new ContentValues();
		cv.put(Reminders.EVENT_ID, eventId);
		// Every reminder written is an alert; only the minutes vary.
		cv.put(Reminders.METHOD, Reminders.METHOD_ALERT);
		cv.put(Reminders.MINUTES, alarm);
		return cv;
	}

	private static String getString(Cursor cur, String column) {
		return cur.getString(cur.getColumnIndexOrThrow(column));
	}

	private static Time toTime(long millis, boolean allDay) {
		// All-day values therefore become UTC-midnight dates, as the calendar stores them.
		Time t = new Time(Time.TIMEZONE_UTC);
		t.set(millis);
		t.allDay = allDay;
		return t;
	}

	private static String format(long millis, boolean allDay) {
		// format2445 writes a date alone for an all-day Time and a date-time otherwise.
		return toTime(millis, allDay).format2445();
	}

	/**
	 * A date alone (8 characters) is an all-day UTC date; a time without Z is local time.
	 */
	private static Time parseTime(String value) {
		value = value.trim();
		// The zone chosen here applies only to values without a trailing Z.
		Time t = new Time(value.length() == 8 ? Time.TIMEZONE_UTC : Time.getCurrentTimezone());
		t.parse(value);
		return t;
	}

	private long alarmBase() {
		// Timed events count alarm minutes from the start instant. All-day events count them from
		// local midnight of the start's date, not from UTC midnight.
		if (!isAllDay)
			return dtStart.toMillis(false);
		Time local = new Time();
		// Takes the date fields of the UTC start and places them at midnight in the device's zone.
		local.set(dtStart.monthDay, dtStart.month, dtStart.year);
		return local.toMillis(false);
	}

	/**
	 * RFC 2445 duration such as "P1D", "PT1H30M" or "P3600S" in milliseconds.
	 */
	private static long durationMillis(String dur) {
		// Digits build up in n; each letter multiplies n by its unit in seconds and resets it. For
		// "PT1H30M": P and T add 0, then 1×3600 + 30×60 = 5400 s, giving 5,400,000 ms. 'M' always
		// counts as minutes, and a leading '-' negates the total.
		long total = 0, n = 0;
		for (char ch : dur.toUpperCase().toCharArray()) {
			if (Character.isDigit(ch)) {
				n = n * 10 + (ch - '0');
				continue;
			}
			total += n * (ch == 'W' ? 604800 : ch == 'D' ? 86400 : ch == 'H' ? 3600 : ch == 'M' ? 60 : ch == 'S' ? 1 : 0);
			n = 0;
		}
		return (dur.startsWith("-") ? -total : total) * 1000;
	}

	/**
	 * Joins folded lines, and quoted-printable soft line breaks (a line ending in "=").
	 */
	private static ArrayList<String> unfold(String text) {
		ArrayList<String> lines = new ArrayList<String>();
		// A quoted-printable line ending in "=" followed by "cd" becomes one line with the "="
		// removed. The check reads the line built so far, so several soft breaks in a row chain
		// together. A line starting with a space or tab is appended with that whitespace kept.
		for (String line : text.split("\r\n|\r|\n")) {
			int last = lines.size() - 1;
			String prev = last < 0 ? null : lines.get(last);
			if (prev != null && prev.endsWith("=") && prev.toUpperCase().contains("QUOTED-PRINTABLE"))
				lines.set(last, prev.substring(0, prev.length() - 1) + line);
			else if (prev != null && (line.startsWith(" ") || line.startsWith("\t")))
				lines.set(last, prev + line);
			else
				lines.add(line);
		}
		return lines;
	}

	private static String qpDecoded(String head, String value) {
		String charset = "UTF-8";
		// head arrives upper-cased, so "CHARSET=" matches. The last CHARSET parameter wins.
		for (String param : head.split(";")) {
			if (param.startsWith("CHARSET="))
				charset = param.substring(8);
		}
		try {
			return new QuotedPrintableCodec(charset).decode(value);
		} catch (Exception e) {
			if (PSCommon.debug) Log.e(TAG, "QP decode fail: " + e);
			return value;
		}
	}

	/**
	 * Writes NAME:value; a value with line breaks or non-ASCII characters goes quoted-printable
	 * in UTF-8. Empty values are left out.
	 */
	private static void append(StringBuilder sb, String name, String value) {
		if (TextUtils.isEmpty(value))
			return;
		// Matches only when every character is printable ASCII. CR, LF, tab or any non-ASCII
		// character forces quoted-printable. A value that fails to encode is written raw under the
		// plain name.
		if (!value.matches("[\\x20-\\x7e]*")) {
			try {
				value = new QuotedPrintableCodec().encode(value);
				name += ";ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8";
			} catch (Exception e) {
				if (PSCommon.debug) Log.e(TAG, "QP encode fail: " + e);
			}
		}
		sb.append(name).append(':').append(value).append("\r\n");
	}

	/**
	 * vCalendar 1.0 rule such as "W1 MO WE #10" to the RFC 2445 form the calendar stores,
	 * "FREQ=WEEKLY;BYDAY=MO,WE;COUNT=10". A rule already in RFC 2445 form is kept.
	 */
	private static String toRfcRule(String rule) {
		// An '=' anywhere marks the RFC 2445 form, for example "FREQ=DAILY".
		if (rule.indexOf('=') >= 0)
			return rule.trim();
		String[] tok = rule.trim().toUpperCase().split("\\s+");
		// The letters of the first token give the kind and the digits after them the interval:
		// "MP2" is kind MP with interval 2.
		String kind = tok[0].replaceAll("[0-9]", "");
		String interval = tok[0].substring(kind.length());
		StringBuilder sb = new StringBuilder("FREQ=").append(kind.equals("D") ? "DAILY" : kind.equals("W") ? "WEEKLY"
				: kind.startsWith("M") ? "MONTHLY" : "YEARLY");
		// An interval of 1 is the default, so it is left out.
		if (interval.length() > 0 && !interval.equals("1"))
			sb.append(";INTERVAL=").append(interval);
		// vCalendar 1.0 repeats twice when the rule names neither a count nor an end date.
		String end = "#2";
		// occurrence holds the last MP position and prefixes each following day. "MP1 2+ TU #0"
		// becomes "FREQ=MONTHLY;BYDAY=2TU" with no COUNT.
		String list = "", occurrence = "";
		for (int i = 1; i < tok.length; i++) {
			String s = tok[i];
			// "1-" and "LD" count from the end of the month; "2+" from its start.
			String num = s.equals("LD") ? "-1" : s.endsWith("-") ? "-" + s.substring(0, s.length() - 1) : s.replace("+", "");
			// A '#' token is a count. Any token of 8 or more characters is taken as the end date
			// and becomes UNTIL.
			if (s.startsWith("#") || s.length() >= 8)
				end = s;
			else if (Character.isLetter(s.charAt(0)) && !s.equals("LD"))
				list += "," + occurrence + s;
			else if (kind.equals("MP"))
				occurrence = num;
			else
				list += "," + num;
		}
		// Daily rules take no list, so their extra tokens are dropped. MD lists month days, where
		// "LD" and "1-" become -1. YM lists months and YD days of the year.
		String by = kind.equals("W") || kind.equals("MP") ? "BYDAY" : kind.equals("MD") ? "BYMONTHDAY"
				: kind.equals("YM") ? "BYMONTH" : kind.equals("YD") ? "BYYEARDAY" : null;
		if (by != null && list.length() > 0)
			sb.append(';').append(by).append('=').append(list.substring(1));
		// "#0" means forever, so neither COUNT nor UTIL is written. Without any end token, the
		// default "#2" gives COUNT=2.
		if (!end.startsWith("#"))
			sb.append(";UNTIL=").append(end);
		else if (!end.equals("#0"))
			sb.append(";COUNT=").append(end.substring(1));
		return sb.toString();
	}

	/**
	 * The reverse of toRfcRule: RFC 2445 rule to the vCalendar 1.0 form; no COUNT or UNTIL gives
	 * "#0" (forever).
	 */
	private static String toVcalRule(String rule) {
		// Null, and rules already in vCalendar form, pass through unchanged.
		if (rule == null || rule.indexOf('=') < 0)
			return rule;
		HashMap<String, String> part = new HashMap<String, String>();
		// Names and values are upper-cased; a part without '=' is ignored.
		for (String p : rule.toUpperCase().split(";")) {
			int eq = p.indexOf('=');
			if (eq > 0)
				part.put(p.substring(0, eq).trim(), p.substring(eq + 1).trim());
		}
		String freq = part.get("FREQ");
		String kind, list;
		// MONTHLY with BYDAY becomes by position (MP), other MONTHLY rules by month day (MD). Any
		// other frequency is yearly: by year day when BYYEARDAY is given, else by month.
		if ("DAILY".equals(freq)) {
			kind = "D";
			list = null;
		} else if ("WEEKLY".equals(freq)) {
			kind = "W";
			list = part.get("BYDAY");
		} else if ("MONTHLY".equals(freq) && part.containsKey("BYDAY")) {
			kind = "MP";
			list = part.get("BYDAY");
		} else if ("MONTHLY".equals(freq)) {
			kind = "MD";
			list = part.get("BYMONTHDAY");
		} else if (part.containsKey("BYYEARDAY")) {
			kind = "YD";
			list = part.get("BYYEARDAY");
		} else {
			kind = "YM";
			list = part.get("BYMONTH");
		}
		// INTERVAL defaults to 1, so "FREQ=DAILY" starts as "D1".
		StringBuilder sb = new StringBuilder(kind).append(part.containsKey("INTERVAL") ? part.get("INTERVAL") : "1");
		if (list != null) {
			for (String item : list.split(",")) {
				// "-1" becomes "1-"; in MP the position goes before its day, "2TU" becomes "2+ TU".
				String day = item.replaceAll("[-+0-9]", "");
				// The part before the day letters is the number. "-1FR" splits into "-1" and "FR"
				// and is written " 1- FR".
				String num = item.substring(0, item.length() - day.length());
				if (num.length() > 0)
					sb.append(' ').append(num.startsWith("-") ? num.substring(1) + "-"
							: kind.equals("MP") ? num.replace("+", "") + "+" : num);
				if (day.length() > 0)
					sb.append(' ').append(day);
			}
		}
		// UNTIL wins over COUNT. COUNT=10 gives " #10", and neither gives " #0".
		sb.append(' ').append(part.containsKey("UNTIL") ? part.get("UNTIL")
				: "#" + (part.containsKey("COUNT") ? part.get("COUNT") : "0"));
		return sb.toString();
	}
}
