// Part of the camera stand-in (see DecoratedBarcodeView): the scanner library's decoder factory. It is real: it
// builds a ZXing core MultiFormatReader limited to the formats of a bitmask (bit n = BarcodeFormat ordinal n).
package com.tuyafeng.scanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Makes the reader that decodes camera frames, for the barcode formats given as a bitmask of
 * {@link BarcodeFormat} ordinals (2052 = CODE_39 and QR_CODE).
 */
public class DecoderFactory {
    /**
     * Bitmask of wanted formats; bit n selects the BarcodeFormat whose ordinal is n, and 0 selects
     * none.
     */
    private final int formats;

    public DecoderFactory(int formats) {
        this.formats = formats;
    }

    public List<BarcodeFormat> getFormats() {
        List<BarcodeFormat> list = new ArrayList<>();
        for (BarcodeFormat format : BarcodeFormat.values()) {
            // Java uses only the low five bits of an int shift count, so without the ordinal < 32
            // check an ordinal of 32 would test bit 0 again; formats past ordinal 31 can never be
            // chosen.
            if (format.ordinal() < 32 && (formats & (1 << format.ordinal())) != 0) {
                list.add(format);
            }
        }
        return list;
    }

    public MultiFormatReader createDecoder() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // The list comes out in ordinal order; for 2052 it is [CODE_39, QR_CODE], and the reader
        // is limited to trying just these.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, getFormats());
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        return reader;
    }
}
