/*
 * Maps a file suffix to an icon path taken from the Spring-managed ImageConfig bean, and flags
 * whether the suffix is an image type.
 */
package com.sytenix.npl.utils;

import cn.cerc.db.core.SpringBean;

import site.obvoro.common.my.forms.ui.config.ImageConfig;

// 根据文件后缀生成图标信息
public record IconRecord(boolean isImage, String icon) {
    public static IconRecord getIconRecord(String suffix) {
        boolean isImage = false;
        String iconPath;
        ImageConfig imageConfig = SpringBean.get(ImageConfig.class);

        // Matching is exact and case-sensitive and includes the leading dot, so ".PDF" or "pdf"
        // gets the OTHER icon. A null suffix makes the switch throw NullPointerException.
        iconPath = switch (suffix) {
            case ".pdf" -> imageConfig.fileSuffix_PDF();
            case ".xlsx", ".xls", ".csv" -> imageConfig.fileSuffix_EXCEL();
            case ".doc", ".docx" -> imageConfig.fileSuffix_WORD();
            case ".jpg", ".png", ".jpeg", ".bmp", ".pict", ".gif", ".webp" -> {
                isImage = true;
                yield imageConfig.IMG();
            }
            case ".txt" -> imageConfig.TXT();
            case ".ppt", ".pptx" -> imageConfig.PPT();
            default -> imageConfig.OTHER();
        };
        String icon = iconPath;
        return new IconRecord(isImage, icon);
    }

}
