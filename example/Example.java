import ByteReader.ByteReader_2;

import java.nio.charset.Charset;

/**
 * Prints each segment of standard input that lies between two matches of the pattern given as
 * the first argument.
 */
public class Example {

    public static void main(String[] args) throws InterruptedException {
        // The pattern is encoded with the default charset, the same one used to decode each
        // segment, so a text pattern matches text read from input. A missing first argument throws
        // before anything is read.
        Thread thread = new ByteReader_2(System.in).foreachFind(args[0].getBytes(Charset.defaultCharset()),
                new ByteReader_2.PatternFunction() {
                    @Override
                    public void OnFinding(byte[] bytes) {
                        System.out.println(new String(bytes, Charset.defaultCharset()));
                    }

                    @Override
                    public void OnException(Throwable throwable) {
                        System.out.println(throwable);
                    }
                });
        // foreachFind returns an unstarted thread; join keeps main alive until every segment is
        // printed.
        thread.start();
        thread.join();
    }
}
