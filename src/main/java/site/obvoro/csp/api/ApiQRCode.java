package site.obvoro.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * QR codes of the CSP server (QRCodeEntity's fields).
 */
public interface ApiQRCode {
    /** Keeps a QR code (code_ made where not given); answers it. */
    DataSet create(IHandle handle, DataRow headIn);

    /** The QR code code_; empty when there is none. */
    DataSet download(IHandle handle, DataRow headIn);
}
