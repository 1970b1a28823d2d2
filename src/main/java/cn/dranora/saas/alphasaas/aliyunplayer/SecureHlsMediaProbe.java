/*
 * Exposes a React Native method that parses a secure HLS source URL and hands it, with an optional
 * key base URL, to a SecureHlsResolver whose callback settles the JS promise. Separately,
 * detectHasVideo inspects raw media bytes and returns true when a video track is found, false when
 * only audio is proven, and null when the format or structure cannot be confirmed. It tries
 * MPEG-TS first (the PAT, then the PMT, both read through readPsi), then MP4 boxes (moov, trak,
 * mdia, hdlr), then raw ADTS frames behind an optional ID3 tag. Parsing is capped at MAX_SCAN
 * bytes, and an inconsistency makes a parser return null rather than guess.
 */
package cn.dranora.saas.alphasaas.aliyunplayer;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class SecureHlsMediaProbe extends ReactContextBaseJavaModule {

  /**
   * Only the first 128 KiB of a buffer is examined; TS_PACKET is the fixed MPEG-TS packet size
   * used to step through packets.
   */
  private static final int MAX_SCAN = 128 * 1024;
  private static final int TS_PACKET = 188;

  private final ReactApplicationContext reactContext;

  SecureHlsMediaProbe(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "SecureHlsMediaProbe";
  }

  @ReactMethod
  public void probeHasVideo(String sourceUrl, @Nullable String keyBaseUrl, Promise promise) {
    final URL source;
    try {
      // A null URL becomes an empty string, so it fails construction here and is rejected with
      // INVALID_SOURCE_URL instead of throwing.
      source = new URL(sourceUrl == null ? "" : sourceUrl);
    } catch (MalformedURLException error) {
      promise.reject("INVALID_SOURCE_URL", "Secure HLS source URL is invalid", error);
      return;
    }
    SecureHlsResolver resolver = new SecureHlsResolver(reactContext.getCacheDir());
    resolver.setKeyBaseUrl(keyBaseUrl);
    // The callback rejects with the error's code when an error is given, otherwise resolves with
    // hasVideo.
    resolver.probeHasVideo(source, (hasVideo, error) -> {
      if (error != null) {
        promise.reject(error.code, error.getMessage(), error);
        return;
      }
      promise.resolve(hasVideo);
    });
  }

  @Nullable
  static Boolean detectHasVideo(@Nullable byte[] bytes) {
    // Fewer than 8 bytes cannot hold even an MP4 box header, so the answer is unknown.
    if (bytes == null || bytes.length < 8) return null;
    int length = Math.min(bytes.length, MAX_SCAN);

    // Sync byte 0x47 at the start of both the first and second 188-byte packets marks MPEG-TS;
    // that answer is final even when null, so MP4 and ADTS are not tried.
    if (length >= TS_PACKET * 2 && u8(bytes, 0) == 0x47 && u8(bytes, TS_PACKET) == 0x47) {
      return detectTsHasVideo(bytes, length);
    }
    Boolean mp4Result = detectMp4HasVideo(bytes, length);
    if (mp4Result != null) return mp4Result;

    int aacOffset = 0;
    // A leading ID3 tag is skipped: its size is four 7-bit bytes, so a byte with the top bit set
    // is invalid. Example: size bytes 00 00 02 01 give 10 + 256 + 1 = 267, and the footer flag in
    // byte 5 adds another 10.
    if (u8(bytes, 0) == 0x49 && u8(bytes, 1) == 0x44 && u8(bytes, 2) == 0x33) {
      if (length < 10 || (u8(bytes, 6) | u8(bytes, 7) | u8(bytes, 8) | u8(bytes, 9)) >= 0x80) return null;
      aacOffset = 10 + (u8(bytes, 6) << 21) + (u8(bytes, 7) << 14) + (u8(bytes, 8) << 7) + u8(bytes, 9);
      if ((u8(bytes, 5) & 0x10) != 0) aacOffset += 10;
    }
    // Two consecutive valid ADTS frames mean an audio-only stream
    for (int index = 0; index < 2; index++) {
      // Each frame must start with the 12-bit sync and a zero layer field.
      if (aacOffset + 7 > length || u8(bytes, aacOffset) != 0xff || (u8(bytes, aacOffset + 1) & 0xf6) != 0xf0) {
        return null;
      }
      int samplingIndex = (u8(bytes, aacOffset + 2) >> 2) & 0x0f;
      if (samplingIndex > 12) return null;
      // The 13-bit frame length spans bytes 3 to 5 and must cover the 7-byte header, or 9 when the
      // protection-absent bit is clear and a CRC follows; without this a zero length would recheck
      // the same offset.
      int frameLength = ((u8(bytes, aacOffset + 3) & 0x03) << 11)
          | (u8(bytes, aacOffset + 4) << 3)
          | (u8(bytes, aacOffset + 5) >> 5);
      if (frameLength < ((u8(bytes, aacOffset + 1) & 0x01) != 0 ? 7 : 9)) return null;
      aacOffset += frameLength;
      if (aacOffset > length) return null;
    }
    // Both frames parsed and fit in the buffer, so the stream is taken as audio-only.
    return false;
  }

  private static int u8(byte[] bytes, int offset) {
    return bytes[offset] & 0xff;
  }

  /**
   * CRC-32 with polynomial 0x04c11db7, no reflection and no final XOR; run over a whole PSI
   * section including its trailing CRC, a valid section yields 0.
   */
  private static int psiCrc(byte[] section, int length) {
    int crc = 0xffffffff;
    for (int i = 0; i < length; i++) {
      crc ^= u8(section, i) << 24;
      for (int bit = 0; bit < 8; bit++) {
        crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
      }
    }
    return crc;
  }

  @Nullable
  private static byte[] readPsi(byte[] bytes, int length, int pid, int table) {
    // Reassembles the first complete section of the given table on one PID across packets; the
    // buffer matches the largest section length accepted below.
    byte[] section = new byte[1024];
    int filled = 0;
    int expected = 0;
    int lastCounter = -1;
    for (int packet = 0; packet + TS_PACKET <= length; packet += TS_PACKET) {
      // Losing packet sync anywhere in the scanned range aborts the whole TS probe.
      if (u8(bytes, packet) != 0x47) return null;
      if ((((u8(bytes, packet + 1) & 0x1f) << 8) | u8(bytes, packet + 2)) != pid) continue;
      int adaptation = (u8(bytes, packet + 3) >> 4) & 0x03;
      // Transport-error or scrambled packets, and the reserved adaptation value 0, make the table
      // unreadable; adaptation-only packets carry no payload and are skipped.
      if ((u8(bytes, packet + 1) & 0x80) != 0 || (u8(bytes, packet + 3) & 0xc0) != 0 || adaptation == 0) {
        return null;
      }
      if ((adaptation & 0x01) == 0) continue;
      int counter = u8(bytes, packet + 3) & 0x0f;
      // Continuity counters must advance by one modulo 16 on this PID, so a dropped packet cannot
      // splice two sections together.
      if (lastCounter >= 0 && counter != ((lastCounter + 1) & 0x0f)) return null;
      lastCounter = counter;
      int cursor = packet + 4;
      if ((adaptation & 0x02) != 0) {
        cursor += 1 + u8(bytes, cursor);
      }
      if (cursor >= packet + TS_PACKET) return null;
      // A payload-unit-start packet begins a new section after its pointer field; a section
      // already partly filled never completed, so give up. Continuation packets before any start
      // are ignored.
      if ((u8(bytes, packet + 1) & 0x40) != 0) {
        int pointer = u8(bytes, cursor);
        if (filled != 0) return null;
        cursor += 1 + pointer;
        if (cursor >= packet + TS_PACKET) return null;
      } else if (filled == 0) {
        continue;
      }
      while (cursor < packet + TS_PACKET) {
        section[filled++] = bytes[cursor++];
        // After three bytes the 12-bit section length is known; the table id and the syntax and
        // reserved bits must match.
        if (filled == 3) {
          expected = 3 + (((u8(section, 1) & 0x0f) << 8) | u8(section, 2));
          if (expected < 12 || expected > 1024 || u8(section, 0) != table
              || (u8(section, 1) & 0xf0) != 0xb0) {
            return null;
          }
        }
        if (expected != 0 && filled == expected) {
          // Only a current, single-section table (section and last section numbers 0) with a valid
          // CRC is returned.
          if ((u8(section, 5) & 0x01) == 0 || section[6] != 0 || section[7] != 0 || psiCrc(section, filled) != 0) {
            return null;
          }
          return Arrays.copyOf(section, filled);
        }
      }
    }
    return null;
  }

  @Nullable
  private static Boolean detectTsHasVideo(byte[] bytes, int length) {
    byte[] pat = readPsi(bytes, length, 0, 0x00);
    // PAT entries are 4 bytes each, between the 8-byte header and the 4-byte CRC.
    if (pat == null || ((pat.length - 12) % 4) != 0) return null;
    int pmtPid = -1;
    int programNumber = -1;
    for (int cursor = 8; cursor < pat.length - 4; cursor += 4) {
      int program = (u8(pat, cursor) << 8) | u8(pat, cursor + 1);
      // Program 0 carries no PMT; a second real program makes the choice ambiguous, so null.
      if (program == 0) continue;
      if (programNumber >= 0) return null;
      programNumber = program;
      pmtPid = ((u8(pat, cursor + 2) & 0x1f) << 8) | u8(pat, cursor + 3);
    }
    if (pmtPid < 0) return null;

    byte[] pmt = readPsi(bytes, length, pmtPid, 0x02);
    // The PMT must belong to the program found in the PAT; stream entries start after the program
    // info descriptors.
    if (pmt == null || pmt.length < 16 || ((u8(pmt, 3) << 8) | u8(pmt, 4)) != programNumber) return null;
    boolean video = false;
    boolean audio = false;
    boolean other = false;
    int end = pmt.length - 4;
    int cursor = 12 + (((u8(pmt, 10) & 0xf) << 8) | u8(pmt, 11));
    if (cursor > end) return null;
    while (cursor < end) {
      if (cursor + 5 > end) return null;
      // Each entry is 5 bytes plus its descriptor length and must stay before the CRC; stream
      // types sort into video, audio, metadata and other.
      int streamType = u8(pmt, cursor);
      if (streamType == 0x01 || streamType == 0x02 || streamType == 0x1b
          || streamType == 0x24 || streamType == 0x42) {
        video = true;
      } else if (streamType == 0x03 || streamType == 0x04 || streamType == 0x0f
          || streamType == 0x11 || streamType == 0x81 || streamType == 0x87) {
        audio = true;
      } else if (streamType == 0x15) {
        // Metadata stream: counts neither as audio nor as other
      } else if (streamType == 0x10) {
        video = true;
      } else {
        other = true;
      }
      cursor += 5 + (((u8(pmt, cursor + 3) & 0xf) << 8) | u8(pmt, cursor + 4));
      if (cursor > end) return null;
    }
    if (video) return true;
    // Any video wins; audio alone, metadata allowed, means no video; anything else is unknown.
    return audio && !other ? false : null;
  }

  private static long readUInt32(byte[] bytes, int offset) {
    return ((long) u8(bytes, offset) << 24) | (u8(bytes, offset + 1) << 16)
        | (u8(bytes, offset + 2) << 8) | u8(bytes, offset + 3);
  }

  private static long fourCc(String value) {
    return (((long) value.charAt(0)) << 24) | (value.charAt(1) << 16)
        | (value.charAt(2) << 8) | value.charAt(3);
  }

  @Nullable
  private static long[] readBox(byte[] bytes, int offset, int end) {
    if (end - offset < 8) return null;
    long size = readUInt32(bytes, offset);
    long type = readUInt32(bytes, offset + 4);
    int header = 8;
    if (size == 1) {
      if (end - offset < 16) return null;
      if (readUInt32(bytes, offset + 8) != 0) return null;
      size = readUInt32(bytes, offset + 12);
      header = 16;
    }
    if (size < header || size > end - offset) return null;
    return new long[]{type, offset + header, offset + size};
  }

  @Nullable
  private static List<long[]> childBoxes(byte[] bytes, int start, int end) {
    List<long[]> boxes = new ArrayList<>();
    int offset = start;
    while (offset < end) {
      long[] box = readBox(bytes, offset, end);
      if (box == null) return null;
      boxes.add(box);
      offset = (int) box[2];
    }
    return boxes;
  }

  @Nullable
  private static long[] uniqueBox(@Nullable List<long[]> boxes, String type) {
    if (boxes == null) return null;
    long[] result = null;
    for (long[] box : boxes) {
      if (box[0] != fourCc(type)) continue;
      if (result != null) return null;
      result = box;
    }
    return result;
  }

  @Nullable
  private static Boolean detectMp4HasVideo(byte[] bytes, int length) {
    int offset = 0;
    while (offset + 8 <= length) {
      long[] top = readBox(bytes, offset, length);
      if (top == null) return null;
      if (top[0] != fourCc("moov")) {
        offset = (int) top[2];
        continue;
      }
      List<long[]> children = childBoxes(bytes, (int) top[1], (int) top[2]);
      if (children == null) return null;
      boolean video = false;
      boolean audio = false;
      boolean other = false;
      for (long[] child : children) {
        if (child[0] != fourCc("trak")) continue;
        long[] mdia = uniqueBox(childBoxes(bytes, (int) child[1], (int) child[2]), "mdia");
        if (mdia == null) return null;
        long[] hdlr = uniqueBox(childBoxes(bytes, (int) mdia[1], (int) mdia[2]), "hdlr");
        if (hdlr == null || hdlr[2] - hdlr[1] < 12) return null;
        long handler = readUInt32(bytes, (int) hdlr[1] + 8);
        if (handler == fourCc("vide")) video = true;
        else if (handler == fourCc("soun")) audio = true;
        else other = true;
      }
      if (video) return true;
      return audio && !other ? false : null;
    }
    return null;
  }
}
