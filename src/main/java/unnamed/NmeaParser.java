/*
 * Accumulates raw NMEA bytes in a 2048-byte buffer and, after each feed, scans backward for the
 * newest complete $GPRMC, $GPGGA and $GPGSA sentences. Each sentence is split into comma fields
 * and checked against its checksum, then handed to a SentenceHandler that writes into the pending
 * record. When at least one sentence succeeds, pending is published as the fix that getFix
 * returns, and a new pending record is built from it. An unterminated sentence at the end is moved
 * to the start of the buffer so the next feed can complete it.
 */
package unnamed;

final class NmeaParser {
    private byte[] buffer = new byte[2048];
    private int length = 0;
    /**
     * Receives applyTo writes from each verified sentence; it is replaced after every publish, so
     * later parses write to a different object than the published one.
     */
    private RecordData pending = null;
    /**
     * Read and written only under the object's lock, through getFix and publishFix.
     */
    private RecordData fix = null;

    public NmeaParser() {
        this.pending = new RecordData();
    }

    public final void reset() {
        this.length = 0;
    }

    public final int feed(byte[] incoming, int incomingLength) {
        // If the new bytes would fill the buffer, the earlier buffered bytes are dropped; e.g.
        // 2000 buffered plus 60 incoming discards the 2000.
        if ((this.length + incomingLength) >= this.buffer.length) {
            this.length = 0;
        }

        int effectiveLength = 0;
        // An input longer than the buffer keeps only its last 2048 bytes: 3000 incoming skips the
        // first 952.
        if (incomingLength > this.buffer.length) {
            effectiveLength = incomingLength - this.buffer.length;
            incomingLength -= effectiveLength;
        }

        System.arraycopy(incoming, effectiveLength, this.buffer, this.length, incomingLength);
        this.length += incomingLength;

        return this.parseSentences();
    }

    private int parseSentences() {
        // With fewer than 40 buffered bytes nothing is parsed and the bytes stay for the next
        // feed.
        if (this.length < 40) {
            return 0;
        }

        int sentenceMask = 0;
        boolean firstScan = true;
        int firstSentenceEnd = -1;
        int scanPos = this.length - 1;

        // Scanning starts at the end, so the newest copy of each sentence type is tried first.
        while (scanPos > 0) {
            // search backwards for the start of a sentence ('$')
            int sentenceStart = scanPos;
            while (sentenceStart >= 0 && this.buffer[sentenceStart] != 36) {
                sentenceStart--;
            }
            if (sentenceStart == -1) {
                break;
            }

            // A line feed ends the sentence; a carriage return is used only when no line feed
            // follows.
            int sentenceEnd = indexOfByte(this.buffer, (byte) 10, sentenceStart, this.length);
            if (sentenceEnd == -1) {
                sentenceEnd = indexOfByte(this.buffer, (byte) 13, sentenceStart, this.length);
            }

            if (sentenceEnd == -1) {
                // Only the last '$' in the buffer can become the kept unfinished tail; earlier
                // unterminated sentences are just skipped.
                if (firstScan) {
                    firstSentenceEnd = sentenceStart;
                }
                scanPos = sentenceStart - 1;
            } else {
                int idEnd = indexOfByte(this.buffer, (byte) 44, sentenceStart, sentenceEnd);
                // A terminator past scanPos lies beyond the next '$' already examined, so this
                // sentence was cut off and is skipped, as is one with no comma.
                if (idEnd != -1 && sentenceEnd <= scanPos) {
                    try {
                        String sentenceId = new String(this.buffer, sentenceStart, idEnd - sentenceStart);
                        // The mask bit stops an older copy of a type from replacing a newer one;
                        // parseSentence returns 0 on failure, so an older copy can still be tried.
                        if (sentenceId.equals("$GPRMC") && (sentenceMask & 1) == 0) {
                            sentenceMask |= parseSentence(this.buffer, sentenceStart, sentenceEnd, (short) 1);
                        } else if (sentenceId.equals("$GPGGA") && (sentenceMask & 2) == 0) {
                            sentenceMask |= parseSentence(this.buffer, sentenceStart, sentenceEnd, (short) 2);
                        } else if (sentenceId.equals("$GPGSA") && (sentenceMask & 4) == 0) {
                            sentenceMask |= parseSentence(this.buffer, sentenceStart, sentenceEnd, (short) 4);
                        }
                    } catch (Throwable e) {
                        // Any exception empties the buffer; values already applied to pending stay
                        // there and are published with the next successful pass.
                        this.length = 0;
                        return sentenceMask;
                    }

                    scanPos = sentenceStart - 1;
                    // All three types are found, so older sentences need not be read.
                    if (sentenceMask == 7) {
                        break;
                    }
                } else {
                    scanPos = sentenceStart - 1;
                }
            }

            firstScan = false;
        }

        // Without an unfinished tail every byte is consumed; otherwise the tail is moved to index
        // 0, e.g. length 500 with the tail at 460 leaves 40 bytes.
        if (firstSentenceEnd < 0) {
            this.length = 0;
        } else {
            this.length -= firstSentenceEnd;
            System.arraycopy(this.buffer, firstSentenceEnd, this.buffer, 0, this.length);
        }

        if (sentenceMask != 0) {
            this.publishFix(this.pending);
            this.pending = new RecordData(this.pending);
        }

        return sentenceMask;
    }

    /**
     * Returns the first index of target in [start, end), or -1.
     */
    private static int indexOfByte(byte[] data, byte target, int start, int end) {
        for (int i = start; i < end; i++) {
            if (data[i] == target) {
                return i;
            }
        }
        return -1;
    }

    public final synchronized RecordData getFix() {
        return this.fix;
    }

    private synchronized void publishFix(RecordData record) {
        if (record != null) {
            if (record.satellites != null) {
                // The satellites text is trimmed just before the record becomes visible to getFix.
                record.satellites = record.satellites.trim();
            }
            this.fix = record;
        }
    }

    private short parseSentence(byte[] sentence, int start, int end, short type) {
        int checksum = 0;
        int expected = 0;
        int fieldStart = 0;
        short fieldIndex = 0;

        // Sentences longer than 128 bytes are rejected without parsing.
        if (end - start > 128) {
            return 0;
        }

        SentenceHandler handler = null;
        switch (type) {
            case 1:
                handler = new RecordParser();
                break;
            case 2:
                handler = new RecordDecoder();
                break;
            case 4:
                handler = new GsaHandler();
                break;
            default:
                break;
        }

        for (int i = start; i < end; i++) {
            byte b = sentence[i];

            // The leading '$' is neither field content nor part of the checksum.
            if (b == 36) {
                continue;
            }

            // '*' closes the last field and is followed by two hex digits giving the expected XOR;
            // a malformed value rejects the sentence.
            if (b == 42) {
                handler.onField(fieldIndex, sentence, fieldStart, i - fieldStart);
                try {
                    expected = Integer.valueOf(new String(sentence, i + 1, 2), 16);
                } catch (NumberFormatException e) {
                    return 0;
                }
                break;
            }

            // The checksum is the XOR of every byte between '$' and '*', commas included.
            checksum ^= b;
            if (b == 44) {
                // Each comma ends the current field, and the next field starts just after it.
                handler.onField(fieldIndex, sentence, fieldStart, i - fieldStart);
                fieldIndex++;
                fieldStart = i + 1;
            }
        }

        if (checksum != expected) {
            return 0;
        }

        // Only a verified sentence reaches the record, and its type bit is returned for the
        // caller's mask.
        handler.applyTo(this.pending);
        return type;
    }
}
