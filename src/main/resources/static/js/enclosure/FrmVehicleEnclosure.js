// Page functions of a vehicle's add and licence pages (FrmPCarRegistration.append2, driveLicense, wayLicense,
// otherLicense): the page's fields and the object ids of its new pictures (object_id_N, by kind N) with the UIDs of
// the pictures taken out (uid_N) go to SvrPCarRegistration.append2 for a new vehicle (no backUrl), else to
// SvrPCarRegistration.saveCarcertificateNew; then the page goes to the vehicle's page (backUrl for a licence page).
function batchSave(carNo, backUrl) {
    if (document.querySelector('.filesButton.disabled'))
        return;
    var form = document.querySelector('.filesUpload').closest('form'), head = { car_no_: carNo };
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
    var service = backUrl ? 'SvrPCarRegistration.saveCarcertificateNew' : 'SvrPCarRegistration.append2';
    callService(service, head, function (ds) {
        if (ds.state !== 1)
            return showSaveError(ds.message);
        var car = (ds.body || [])[0] || {};
        var url = backUrl || 'FrmPCarRegistration.modify';
        location.href = url + (url.indexOf('?') < 0 ? '?' : '&') + 'carNo=' + encodeURIComponent(car.car_no_ || carNo)
            + '&carNum=' + encodeURIComponent(car.car_num_ || head.car_num_);
    });
}
