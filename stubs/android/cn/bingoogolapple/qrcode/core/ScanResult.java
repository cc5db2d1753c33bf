// Stand-in for the QR scanner library's ScanResult (not served by any registry here): the decoded
// text of one frame, or null when nothing was decoded.
package cn.bingoogolapple.qrcode.core;

public class ScanResult {
    public final String result;

    public ScanResult(String result) {
        this.result = result;
    }
}
