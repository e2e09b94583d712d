/* Stand-in for the review engine: command line entry, {@code --locale L server --stdio}. */
package io.lorlato.cli;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        String locale = "en";
        List<String> rest = new java.util.ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--locale".equals(args[i]) && i + 1 < args.length) {
                locale = args[++i];
            } else {
                rest.add(args[i]);
            }
        }
        if (!rest.equals(List.of("server", "--stdio"))) {
            System.err.println("usage: io.lorlato.cli.Main [--locale en|zh|ja] server --stdio");
            System.exit(64);
        }
        // The protocol owns standard output; anything printed goes to standard error instead.
        OutputStream protocol = new BufferedOutputStream(new FileOutputStream(FileDescriptor.out));
        System.setOut(System.err);
        new Engine(Store.fromEnvironment(), locale).serve(System.in, protocol);
        System.exit(0);
    }
}
