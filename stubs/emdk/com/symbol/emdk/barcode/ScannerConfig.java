/*
 * STAND-IN for the Zebra EMDK (device SDK): the settings ZebraBarcodeListener changes.
 */
package com.symbol.emdk.barcode;

/**
 * Carries only two settings, where the EMDK's ScannerConfig has many more parameter groups.
 */
public class ScannerConfig {

    public ScanParams scanParams = new ScanParams();
    public DecoderParams decoderParams = new DecoderParams();

    public static class ScanParams {
        public String decodeAudioFeedbackUri = "system/media/audio/notifications/decode.ogg";
    }

    public static class DecoderParams {
        public Decoder i2of5 = new Decoder();
    }

    public static class Decoder {
        public boolean enabled;
    }

    ScannerConfig copia() {
        ScannerConfig copia = new ScannerConfig();
        copia.scanParams.decodeAudioFeedbackUri = scanParams.decodeAudioFeedbackUri;
        copia.decoderParams.i2of5.enabled = decoderParams.i2of5.enabled;
        return copia;
    }
}
