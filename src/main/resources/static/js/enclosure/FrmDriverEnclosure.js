// Page functions of a driver's add and licence pages (FrmCorpDriver.append, idLicense, driverLicense, ...): the
// page's fields and the object ids of its new pictures (object_id_N, by kind N) with the UIDs of the pictures taken
// out (uid_N) go to SvrCorpDriver.append for a new driver, else to SvrDriverDetalis.saveDrivercertificateNew; then
// the page goes to backUrl with the driver's phone number and number.
function batchSave(driverNo, phoneNum, backUrl, opera) {
    if (document.querySelector('.filesButton.disabled'))
        return;
    var form = document.getElementById('form'), head = { driver_no_: driverNo };
    form.querySelectorAll('input[name], select[name], textarea[name]').forEach(function (input) {
        if (input.type !== 'file' && input.name.indexOf('object_id_') !== 0)
            head[input.name] = input.value;
    });
    form.querySelectorAll('.filesUpload').forEach(function (block) {
        var objType = new URLSearchParams(block.querySelector('.imageShow').getAttribute('data-path').split('?')[1])
            .get('objType');
        var ids = Array.from(block.querySelectorAll('input[name^="object_id_"]')).map(function (input) {
            return input.value;
        }).filter(function (id) { return id; });
        if (ids.length)
            head['object_id_' + objType] = ids.join(',');
        if (block.getAttribute('data-deleted'))
            head['uid_' + objType] = block.getAttribute('data-deleted');
    });
    var service = opera === 'append' ? 'SvrCorpDriver.append' : 'SvrDriverDetalis.saveDrivercertificateNew';
    callService(service, head, function (ds) {
        if (ds.state !== 1)
            return showSaveError(ds.message);
        location.href = backUrl + (backUrl.indexOf('?') < 0 ? '?' : '&') + 'phoneNum='
            + encodeURIComponent(head.phone_num_ || phoneNum) + '&driverNo=' + encodeURIComponent(driverNo);
    });
}
