package com.talsavel.widget.decoder;

import com.talsavel.widget.Scanner;

public interface Decoder {

    /**
     * Decodes one preview frame and returns its text, or null (or "") when it holds no code.
     */
    String onDecode(Scanner scanner, byte[] data, int width, int height);
}
