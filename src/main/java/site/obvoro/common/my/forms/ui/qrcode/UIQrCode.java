/*
 * Turns a text into a QR code picture on the server and writes it into the page as an inline PNG.
 * toBase64Png is static, so other code can use it without the component.
 */
package site.obvoro.common.my.forms.ui.qrcode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A QR code of a text (a link): a picture drawn on the server.
 */
public class UIQrCode extends UIComponent {
    /**
     * Width and height in pixels of the square matrix that is encoded.
     */
    private static final int SIZE = 240;
    private String code = "";

    public UIQrCode(UIComponent owner) {
        super(owner);
        setCssClass("qrcode");
    }

    public UIQrCode setCode(String code) {
        // Null is stored as empty, which makes output write nothing.
        this.code = code == null ? "" : code;
        return this;
    }

    /** The QR code of the text as a PNG picture in base64. */
    public static String toBase64Png(String text) {
        try {
            // UTF-8 lets non-ASCII text be encoded, and a margin of 1 keeps the quiet border
            // around the code narrow.
            var matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE,
                    Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 1));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(matrix, "PNG", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (WriterException | IOException e) {
            // Checked encoding and writing errors become unchecked ones, so a failure stops the
            // page output at the caller.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public void output(HtmlWriter html) {
        if (code.isEmpty())
            return;
        // The picture data goes inline in the src, so no second request is needed. The escaped
        // text also serves as the alt.
        html.print("<img%s src=\"data:image/png;base64,%s\" alt=\"%s\">", attrs(), toBase64Png(code), escape(code));
    }
}
