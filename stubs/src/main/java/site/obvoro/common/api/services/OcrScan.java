// Stand-in for the third-party service that reads the text off a picture of a document (ID card, licence, bank
// card), which can't be had here: it recognises nothing, so the person types the fields in.
package site.obvoro.common.api.services;

import cn.cerc.db.core.DataRow;

public class OcrScan {

    /** The fields read off the picture of a document of kind objType (a PAccessorysEntity.ObjType ordinal). */
    public static DataRow scan(int objType, byte[] picture) {
        return new DataRow();
    }
}
