/*
 * Lists the attachment rows of a DataSet. On phones it uses stacked VuiChunk blocks, and elsewhere
 * it uses a DataGrid with id "accessory_grid". Each row shows the attachment type, the file name
 * or a link to it, a file-type icon and a human-readable size. Each row also carries an action
 * link: "edit", which targets getUrl(), or "view details", which targets
 * FrmEnclosure.viewEnclosure. The constructors store the data set, hasOpera and returnUrl before
 * calling initGrid, because the row callbacks built there read those fields. The nearest
 * UICustomPage ancestor also gets the image viewer script, which previews image rows.
 */
package com.sytenix.npl.forms.ui;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;

import com.sytenix.npl.entity.PAccessorysEntity;
import com.sytenix.npl.utils.IconRecord;

import java.text.DecimalFormat;

import site.obvoro.common.my.forms.ui.UICustomPage;
import site.obvoro.common.my.forms.ui.style.SsrChunkStyleCommon;

public class UIAccessoryTable extends UIComponent {
    private final DataSet dataSet;
    /**
     * When true, each row links to the edit page at getUrl(). Otherwise it links to the read-only
     * view.
     */
    private boolean hasOpera;
    /**
     * When non-empty, this is passed as the "url" parameter on every action link.
     */
    private String returnUrl;

    public UIAccessoryTable(UIComponent owner, DataSet dataSet) {
        super(owner);
        this.dataSet = dataSet;
        this.hasOpera = false;
        initGrid();
    }

    public UIAccessoryTable(UIComponent owner, DataSet dataSet, boolean hasOpera) {
        super(owner);
        this.dataSet = dataSet;
        this.hasOpera = hasOpera;
        initGrid();
    }

    public UIAccessoryTable(UIComponent owner, DataSet dataSet, boolean hasOpera, String returnUrl) {
        super(owner);
        this.dataSet = dataSet;
        this.hasOpera = hasOpera;
        this.returnUrl = returnUrl;
        initGrid();
    }

    private void initGrid() {
        UIComponent owner = getOwner();
        // Climbs the owner chain and registers the viewer assets only on the first UICustomPage
        // found. If there is no such ancestor, no viewer script is added.
        while (owner != null) {
            if (owner instanceof UICustomPage page) {
                page.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
                page.addSummerCssFile("css/viewer/viewer.min.css");
                page.addScriptCode(html -> {
                    // This selector covers both the desktop grid body and the phone chunk boxes.
                    // The viewer reads each image's full-size address from its data-original
                    // attribute.
                    html.println("$(\"#accessory_grid table tbody,div[role='chunkBox']\").viewer({");
                    html.println("  url: 'data-original',");
                    html.println("  rotatable: true,");
                    html.println("  scalable: false,");
                    html.println("  fullscreen: false,");
                    html.println("  title: false,");
                    html.println("});");
                    // 除去图像点开之后，无法关闭
                    html.println("$('.imgGridClass').parent().parent().click(function(event) {");
                    html.println("  event.stopPropagation();");
                    html.println("});");
                });
                break;
            }
            owner = owner.getOwner();
        }
        // Phones get card-style blocks. Other devices get a tabular grid with the same columns.
        if (isPhone()) {
            VuiChunk chunk = new VuiChunk(this);
            chunk.dataSet(dataSet);
            var chunkStyle = chunk.defaultStyle();
            var chunkStyle2 = new SsrChunkStyleCommon();
            {
                var block = new VuiBlock310101(chunk);
                block.slot0(chunkStyle.getIt());
                block.slot1(chunkStyle2.getCustomRowString(Lang.as("附件类型"), "obj_type_", () -> {
                    var enum1 = dataSet.getEnum("obj_type_", PAccessorysEntity.ObjType.class);
                    return enum1.name();
                }));
                // The action slot builds its link once per row from the current record of dataSet.
                block.slot2(chunkStyle2.getCustomString("", "opera", () -> {
                    if (hasOpera) {
                        var url = new UrlRecord();
                        url.setSite(getUrl())
                                .putParam("objCode", dataSet.getString("obj_code_"))
                                .putParam("type", dataSet.getString("type_"))
                                .putParam("objType", dataSet.getString("obj_type_"))
                                .putParam("corpNoWant", dataSet.getString("corp_no_"));
                        // The return address is added only when it is non-empty, so blank values
                        // leave no empty "url" parameter.
                        if (!Utils.isEmpty(this.getReturnUrl())) {
                            url.putParam("url", this.getReturnUrl());
                        }
                        return String.format("<a href=\"%s\">编辑</a>", url.getUrl());
                    } else {
                        var url = new UrlRecord();
                        url.setSite("FrmEnclosure.viewEnclosure")
                                .putParam("objCode", dataSet.getString("obj_code_"))
                                .putParam("corpNoWant", dataSet.getString("corp_no_"));
                        if (!Utils.isEmpty(this.getReturnUrl())) {
                            url.putParam("url", this.getReturnUrl());
                        }
                        return String.format("<a href=\"%s\">详情</a>", url.getUrl());
                    }
                }));
            }
            {
                var block = new VuiBlock1101(chunk);
                block.slot0(chunkStyle2.getCustomRowString(Lang.as("文件名称"), "name_", () -> {
                    var path = dataSet.getString("path_");
                    var iconRecord = IconRecord.getIconRecord(dataSet.getString("suffix_"));
                    // Image files get a plain span, since the viewer opens them. Any other file
                    // becomes a link to its stored path.
                    if (iconRecord.isImage()) {
                        return String.format("<span>%s</span>", escapeHtml(dataSet.getString("name_")));
                    }
                    return String.format("<a href=\"%s\">%s</a>", escapeHtml(path),
                            escapeHtml(dataSet.getString("name_")));
                }));
            }
            {
                var block = new VuiBlock2101(chunk);
                block.slot0(chunkStyle2.getCustomRowString(Lang.as("文件类型"), "file_type_", () -> {
                    var ossPath = dataSet.getString("path_");
                    var iconRecord = IconRecord.getIconRecord(dataSet.getString("suffix_"));
                    // Only non-image icons get the imgGridClass class. The script above then stops
                    // clicks on their grandparent element from bubbling, which keeps those icons
                    // from opening the viewer.
                    var imgGridClass = iconRecord.isImage() ? "" : "imgGridClass";
                    var iconString = "<img style='max-height:1.25rem; width:auto;' src=%s class=%s>";
                    return String.format(iconString,
                            iconRecord.isImage() ? ossPath : iconRecord.icon(), imgGridClass);
                }));
                // "site_" holds the size in bytes, which formatFileSize turns into text.
                block.slot1(chunkStyle2.getCustomRowString(Lang.as("大小"), "site_",
                        () -> formatFileSize(dataSet.getLong("site_"))));
            }
        } else {
            var grid = new DataGrid(this);
            // This id must match the "#accessory_grid" selector in the viewer script.
            grid.setDataSet(dataSet).setId("accessory_grid");

            new ItField(grid);

            var fileName = new OperaField(grid, Lang.as("附件类型（文件名称）"), 12);
            // The callback runs per row and also sets the displayed text to "type（name）", because
            // this field has no bound column.
            fileName.setShortName(Lang.as("附件类型")).createUrl((data, url) -> {
                var enum1 = data.getEnum("obj_type_", PAccessorysEntity.ObjType.class);
                var path = data.getString("path_");
                fileName.setValue(enum1.name() + "（" + data.getString("name_") + "）");
                var iconRecord = IconRecord.getIconRecord(data.getString("suffix_"));
                if (iconRecord.isImage()) {
                    // Image rows get onclick "#" so that the viewer handles the click. Other files
                    // open their path in a target window named after that path.
                    url.setOnclick("#");
                } else {
                    url.setSite(path).setTarget(path);
                }
            });
            fileName.setAlign("left");

            StringField fileType = new StringField(grid, Lang.as("文件类型"), "file_type_", 6);
            fileType.createText((data, out) -> {
                var ossPath = data.getString("path_");
                var iconRecord = IconRecord.getIconRecord(data.getString("suffix_"));
                var imgGridClass = iconRecord.isImage() ? "" : "imgGridClass";
                var iconString = "<img style='max-height:1.25rem;' src=%s class=%s>";
                out.print(iconString, iconRecord.isImage() ? ossPath : iconRecord.icon(), imgGridClass);
            });

            StringField size = new StringField(grid, Lang.as("大小"), "site_", 4);
            size.createText((data, out) -> out.print(formatFileSize(data.getLong("site_"))));

            var opera = new OperaField(grid, Lang.as("操作"), 2);
            // The link text and target depend on hasOpera in the same way as the phone layout's
            // action slot.
            opera.setShortName("").createUrl((ds, url) -> {
                if (hasOpera) {
                    opera.setValue(Lang.as("编辑"));
                    url.setSite(getUrl())
                            .putParam("objCode", ds.getString("obj_code_"))
                            .putParam("type", ds.getString("type_"))
                            .putParam("objType", ds.getString("obj_type_"))
                            .putParam("corpNoWant", ds.getString("corp_no_"))
                            .setTarget(getUrl());
                    if (!Utils.isEmpty(this.getReturnUrl())) {
                        url.putParam("url", this.getReturnUrl());
                    }
                } else {
                    opera.setValue(Lang.as("内容"));
                    url.setSite("FrmEnclosure.viewEnclosure")
                            .putParam("objCode", ds.getString("obj_code_"))
                            .putParam("corpNoWant", ds.getString("corp_no_"))
                            .setTarget("FrmEnclosure.viewEnclosure");
                    if (!Utils.isEmpty(this.getReturnUrl())) {
                        url.putParam("url", this.getReturnUrl());
                    }
                }
            });


        }
    }

    //计算文件大小
    public static String formatFileSize(long fileS) {
        // Picks a unit by powers of 1024 (1024, 1048576, 1073741824) and formats with "#.00". For
        // example, 1536 bytes gives 1536/1024 = 1.5, which becomes "1.50KB". 512 gives "512.00B".
        // 1048575 stays below the MB bound but rounds to "1024.00KB". Negative sizes take the
        // bytes branch, so -5 gives "-5.00B".
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        String wrongSize = "0B";
        // Zero is handled before formatting because "#.00" would render it as ".00".
        if (fileS == 0) {
            return wrongSize;
        }
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "KB";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Gives the page address that edit links point to. A subclass can override it to send edits to
     * a different page.
     */
    public String getUrl() {
        return "FrmEnclosure";
    }

    public String getReturnUrl() {
        return returnUrl;
    }
}
