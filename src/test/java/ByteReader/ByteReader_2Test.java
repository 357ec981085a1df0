/*
 * JUnit tests that pin down how the byte reader reads, searches and splits input, through its
 * results and callbacks. Several tests read one reader more than once, and each read must continue
 * where the last one stopped. Binary cases use a 0xFF byte, which is not text, and split the input
 * across two streams, so a read has to continue after the first part runs out.
 */
package ByteReader;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ByteReader_2Test {

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Its available() is zero at the end of the first part, before the stream's end. */
    private static InputStream twoParts(byte[] first, byte[] second) {
        return new SequenceInputStream(new ByteArrayInputStream(first), new ByteArrayInputStream(second));
    }

    @Test
    void readAllReadsEveryByte() throws Throwable {
        ByteReader_2 reader = new ByteReader_2(bytes("abc")).readAll();
        assertArrayEquals(bytes("abc"), reader.result());
        assertEquals("abc", reader.toString());
        // The two parts are joined, so reading must go on after available() has dropped to zero.
        ByteReader_2 binary = new ByteReader_2(twoParts(new byte[]{1, (byte) 0xFF, 2}, new byte[]{3}));
        assertArrayEquals(new byte[]{1, (byte) 0xFF, 2, 3}, binary.readAll().result());
    }

    @Test
    void readUntilStopsAfterSequenceAndFailsOnEndedStream() throws Throwable {
        ByteReader_2 reader = new ByteReader_2(bytes("ab;cd"));
        assertEquals("ab;", reader.readUntil(";").toString());
        assertEquals("cd", reader.readUntil(";").toString());
        // The method reference runs readUntil right away, so the ended stream must not fail there;
        // the failure has to come out only when result() is called.
        assertThrows(ByteReader_2.ByteReaderException.PrematureStreamException.class, reader.readUntil(";")::result);
        ByteReader_2 binary = new ByteReader_2(twoParts(new byte[]{(byte) 0xFF, 'a'}, bytes("b;c")));
        // The ';' is only in the second part, so the search has to cross the boundary between the
        // parts.
        assertArrayEquals(new byte[]{(byte) 0xFF, 'a', 'b', ';'}, binary.readUntil(";").result());
    }

    @Test
    void readUntilCopiesToWriterAndClosesIt() throws Throwable {
        boolean[] closed = {false};
        // Overriding close records whether the reader closes the writer it was given.
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        ByteReader_2 reader = new ByteReader_2(bytes("ab;cd"));
        reader.writeTo(out);
        assertEquals("ab;", reader.readUntil(";").toString());
        assertEquals("ab;", out.toString(StandardCharsets.UTF_8));
        assertTrue(closed[0]);
        // The bytes after the delimiter must still be readable from the same reader.
        assertArrayEquals(bytes("cd"), reader.toInputStream().readAllBytes());
    }

    @Test
    void readForReadsCountAndContinues() {
        ByteReader_2 reader = new ByteReader_2(bytes("abcde"));
        assertEquals("ab", reader.readFor(2).toString());
        assertEquals("cde", reader.readFor(3).toString());
    }

    @Test
    void betweenTakesBytesBetweenFirstMarkers() throws Throwable {
        // The close marker is the first "]" after the open marker, so "a[b]c]" gives "b" and not
        // "b]c".
        assertEquals("b", new ByteReader_2(bytes("a[b]c]")).between(bytes("["), bytes("]")).toString());
        assertEquals("b", new ByteReader_2(bytes("a<<b>>c")).between("<<", ">>").toString());
        assertArrayEquals(bytes("é"), new ByteReader_2(bytes("(é)")).between("(", ")", StandardCharsets.UTF_8).result());
        // With the same mark on both sides, the search for the close mark must start after the
        // open mark.
        assertEquals("hi", new ByteReader_2(bytes("say 'hi' now")).between("'", "'").toString());
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new ByteReader_2(bytes("a[b")).between("[", "]"));
    }

    @Test
    void findReturnsSegmentsBetweenMatches() {
        // Matches at 1 and 3 enclose only "B"; "A" and "C" each have a match on one side only.
        byte[][] found = new ByteReader_2(bytes("AxBxC")).find(bytes("x"));
        assertEquals(1, found.length);
        assertArrayEquals(bytes("B"), found[0]);
        // A single match encloses nothing, so no segments are returned.
        assertEquals(0, new ByteReader_2(bytes("AxB")).find(bytes("x")).length);
        // "aa" matches at 0, and the search goes on from 2, so the next match is at 4 and the
        // segment is "aX".
        byte[][] overlapping = new ByteReader_2(bytes("aaaXaa")).find(bytes("aa"));
        assertEquals(1, overlapping.length);
        assertArrayEquals(bytes("aX"), overlapping[0]);
    }

    /**
     * Stores each segment as UTF-8 text and keeps the last throwable; the tests read these fields
     * only after join().
     */
    private static class Recorder implements ByteReader_2.PatternFunction {
        final List<String> found = new ArrayList<>();
        Throwable thrown;

        @Override
        public void OnFinding(byte[] bytes) {
            found.add(new String(bytes, StandardCharsets.UTF_8));
        }

        @Override
        public void OnException(Throwable throwable) {
            thrown = throwable;
        }
    }

    @Test
    void foreachFindHandsEachSegmentOnItsThread() throws InterruptedException {
        Recorder recorder = new Recorder();
        Thread thread = new ByteReader_2(bytes("|a|b c|d|")).foreachFind(bytes("|"), recorder);
        // The thread is returned unstarted, so the caller must start it and join it.
        assertEquals(Thread.State.NEW, thread.getState());
        thread.start();
        thread.join();
        // Four "|" marks enclose three segments, and the space inside "b c" is kept.
        assertEquals(List.of("a", "b c", "d"), recorder.found);
        assertNull(recorder.thrown);
    }

    @Test
    void foreachFindHandsThrowableToOnException() throws InterruptedException {
        RuntimeException boom = new RuntimeException("boom");
        Recorder recorder = new Recorder() {
            @Override
            public void OnFinding(byte[] bytes) {
                super.OnFinding(bytes);
                // Throwing on the second segment must stop the search, so "late" is never
                // delivered.
                if (found.size() == 2) throw boom;
            }
        };
        Thread thread = new ByteReader_2(bytes("#ok#boom#late#")).foreachFind(bytes("#"), recorder);
        thread.start();
        thread.join();
        assertEquals(List.of("ok", "boom"), recorder.found);
        assertSame(boom, recorder.thrown);
    }

    @Test
    void combineJoinsArraysEndToEnd() {
        // The empty middle array adds nothing to the result.
        assertArrayEquals(bytes("abcd"), ByteReader_2.combine(bytes("ab"), bytes(""), bytes("cd")));
    }
}
