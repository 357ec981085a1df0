package ByteReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

public class ByteReader_2 {

    private final InputStream stream;
    private byte[] result = new byte[0];
    private OutputStream writer = null;

    public ByteReader_2(InputStream stream) {
        this.stream = stream;
    }

    public ByteReader_2(byte[] stream) {
        this(new ByteArrayInputStream(stream));
    }

    /**
     * The thread is returned unstarted, and the caller must start it. find runs on that thread and
     * shares this reader's result field. A throwable from the loop is handed to OnException.
     */
    public Thread foreachFind(byte[] pattern, ByteReader_2.PatternFunction function) {
        return new Thread(() -> {
            try {
                for (byte[] bytes : this.find(pattern)) {
                    function.OnFinding(bytes);
                }
            } catch (Throwable throwable) {
                function.OnException(throwable);
            }
        });
    }

    public ByteReader_2 readAll() throws ByteReaderException.PrematureStreamException, IOException {
        ArrayList<Byte> bytes = new ArrayList<>();

        int b;
        do {
            try {
                // Reading goes on until read() returns -1 at end of stream, which is not stored.
                b = stream.read();
            } catch (IOException e) {
                throw new ByteReaderException.PrematureStreamException();
            }
            if (b != -1) bytes.add((byte) b);
        } while (b != -1);
        this.result = toPrimitive(bytes);

        return this;
    }

    public byte[][] find(byte[] pattern) {
        // A null or empty result is treated as "not yet read", and the rest of the stream is
        // pulled in.
        if (this.result == null || this.result.length == 0) try {
            this.result = this.stream.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        ArrayList<byte[]> arrayList = new ArrayList<>();
        Integer[] locations = Locate(this.result, pattern);


        // Each segment runs from just after one match to the start of the next, so bytes before
        // the first match and after the last are dropped. For "AxBxC" and pattern "x", locations
        // are [1,3] and the only segment is "B". Locate gives matches that do not overlap.
        for (int i = 0; i < locations.length - 1; i++)
            arrayList.add(Arrays.copyOfRange(this.result, locations[i] + pattern.length, locations[i + 1]));

        byte[][] results;
        // Fewer than two matches yield no segments.
        if (locations.length != 0) {
            results = new byte[locations.length - 1][arrayList.size()];
            for (int i = 0; i < results.length; i++)
                results[i] = arrayList.get(i);
        } else results = new byte[0][0];


        return results;

    }


    public ByteReader_2 readUntil(String sequence) throws ByteReaderException.PrematureStreamException {
        ArrayList<Byte> bytes = new ArrayList<>();

        try {
            int b;
            do {

                try {
                    b = stream.read();
                } catch (IOException e) {
                    throw new ByteReaderException.PrematureStreamException();
                }

                if (b == -1) break;
                bytes.add((byte) b);
                // A writer set through writeTo also receives each byte read.
                if (this.writer != null) this.writer.write(b);
            } while (!new String(toPrimitive(bytes), Charset.defaultCharset()).endsWith(sequence));
        } catch (Exception e) {
            throw new ByteReaderException.PrematureStreamException();
        } finally {
            // A writer set through writeTo is closed here whether reading succeeded or not.
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        // A stream already at its end leaves result null, so result() then throws
        // PrematureStreamException.
        if (bytes.isEmpty()) this.result = null;
        else this.result = toPrimitive(bytes);
        return this;
    }

    @Override
    public String toString() {
        // Decoding uses the platform default charset, so the text can differ between machines.
        return new String(result, Charset.defaultCharset());
    }

    public void writeTo(OutputStream outputStream) {
        this.writer = outputStream;
    }

    public ByteReader_2 readFor(int length) {
        this.result = new byte[length];
        for (int i = 0; i < result.length; i++) {
            try {
                // Past end of stream each slot receives (byte)0xFF, and the array keeps the
                // requested length.
                this.result[i] = (byte) stream.read();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        return this;
    }


    public ByteReader_2 between(byte[] start, byte[] stop) throws IOException {

        this.result = this.stream.readAllBytes();
        // The first match of start is used, then the first match of stop after it. If either
        // pattern is absent, Locate returns Empty and indexing it throws
        // ArrayIndexOutOfBoundsException.
        int startRead = ByteReader_2.Locate(this.result, start)[0];
        int stopRead = startRead + start.length
                + ByteReader_2.Locate(Arrays.copyOfRange(this.result, startRead + start.length, this.result.length), stop)[0];
        this.result = Arrays.copyOfRange(this.result, startRead + start.length, stopRead);
        return this;
    }

    public ByteReader_2 between(String start, String stop, Charset charset) throws IOException {
        return between(start.getBytes(charset), stop.getBytes(charset));
    }

    public ByteReader_2 between(String start, String stop) throws IOException {
        return between(start.getBytes(Charset.defaultCharset()), stop.getBytes(Charset.defaultCharset()));
    }

    public InputStream toInputStream() {
        return this.stream;
    }

    public byte[] result() throws ByteReaderException.PrematureStreamException {
        if (this.result != null)
            return this.result;
        else throw new ByteReaderException.PrematureStreamException();
    }

    public int length() {
        // This throws NullPointerException when readUntil has set result to null.
        return this.result.length;
    }

    /**
     * Extending Throwable rather than Exception makes this a checked type that catch (Exception)
     * blocks do not catch.
     */
    public static class ByteReaderException extends Throwable {

        public ByteReaderException(String message) {
            super(message);
        }

        public static class PrematureStreamException extends ByteReaderException {
            public PrematureStreamException() {
                super("Can't read premature stream or stream unexpectedly closed");
            }
        }
    }

    public interface PatternFunction {
        void OnFinding(byte[] bytes);

        void OnException(Throwable throwable);
    }

    /**
     * A null element fails on unboxing with NullPointerException.
     */
    public static byte[] toPrimitive(Byte[] oBytes) {
        byte[] bytes = new byte[oBytes.length];

        for (int i = 0; i < oBytes.length; i++)
            bytes[i] = oBytes[i];

        return bytes;
    }

    public static ByteReader_2 Empty() {
        return new ByteReader_2(new byte[0]);
    }

    /**
     * Convert an ArrayList to an Array
     */
    public static byte[] toPrimitive(ArrayList<Byte> bytes) {
        return toPrimitive(bytes.toArray(Byte[]::new));
    }


    static Integer[] Empty = new Integer[0];

    /**
     * A utility method to detect all indexs where the candidate array occurs inside the self array.
     */
    private static Integer[] Locate(byte[] self, byte[] candidate) {
        // A null input, an empty candidate, or a candidate longer than self gives no matches.
        if (IsEmptyLocate(self, candidate))
            return Empty;

        ArrayList<Integer> list = new ArrayList<>();

        // Matches do not overlap: "aaa" with candidate "aa" gives [0].
        for (int i = 0; i < self.length; i++) {
            if (!IsMatch(self, i, candidate))
                continue;

            list.add(i);
            i += candidate.length - 1;
        }

        return list.size() == 0 ? Empty : list.toArray(Integer[]::new);
    }

    /**
     * Detect whether the candidate array occurs at the index position inside the self array.
     */
    private static boolean IsMatch(byte[] array, int position, byte[] candidate) {
        // This guard keeps position + i inside the array for the loop below.
        if (candidate.length > (array.length - position))
            return false;

        for (int i = 0; i < candidate.length; i++)
            if (array[position + i] != candidate[i])
                return false;

        return true;
    }

    /**
     * A utility method for detect a null object or empty set for use with Locate
     */
    private static boolean IsEmptyLocate(byte[] array, byte[] candidate) {
        return array == null
                || candidate == null
                || candidate.length == 0
                || candidate.length > array.length;

    }

    public static byte[] combine(byte[]... objects) {
        int size = 0;

        for (Object object : objects)
            if (objects.getClass().isArray()) {
                size += Array.getLength(object);
            } else size++;

        // The element type comes from the first argument, so at least one array must be passed.
        final Object o = Array.newInstance(objects[0].getClass().getComponentType(), size);
        int index = 0;

        for (Object object : objects)
            if (objects.getClass().isArray())
                for (int i = 0; i < Array.getLength(object); i++) {
                    Array.set(o, index, Array.get(object, i));
                    index++;
                }
            else {
                Array.set(o, index, object);
                index++;
            }
        return (byte[]) o;
    }

}
