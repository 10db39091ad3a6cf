// Page functions of the pictures of documents (UIEnclosureDom): upload a picture, replace or delete it, and save
// the document's fields with its pictures through the service that enclosureSave names (see FrmCaptainEnclosure.js).

var enclosureBlocks = {};

// Remembers the kind of owner and the callback of the block of objType.
function setImgData(objType, type, callback) {
    enclosureBlocks[objType] = { type: type, callback: callback, uid: '' };
}

// A change in the block of objType allows saving.
function initObjTypeInputTest(objType) {
    document.addEventListener('DOMContentLoaded', function () {
        var block = document.querySelector('.contentItemForm[role="' + objType + '"]');
        if (block)
            block.addEventListener('input', enableSave);
    });
}

function enableSave() {
    document.querySelectorAll('.submitDataBtn').forEach(function (btn) { btn.classList.remove('disabledSubmit'); });
}

function uploadDivOf(objType) {
    var input = document.getElementById('type_' + objType);
    return input ? input.closest('.uploadDiv') : null;
}

// Picks a picture for the block of objType and keeps it: the answer's object id is saved with the block.
function imgClick(objType, el, objCode, corpNoWant, type, callback) {
    var input = document.getElementById('type_' + objType);
    input.onchange = function () {
        if (!input.files.length)
            return;
        var data = new FormData();
        data.append('file1', input.files[0]);
        var url = 'FrmEnclosure.ocrScan_new?objType=' + objType + '&type=' + type + '&objCode='
            + encodeURIComponent(objCode) + '&corpNoWant=' + encodeURIComponent(corpNoWant);
        fetch(url, { method: 'POST', body: data }).then(function (res) { return res.json(); }).then(function (ds) {
            if (ds.state <= 0)
                return showEnclosureError(ds.message);
            var images = uploadDivOf(objType).querySelector('#imagesDiv');
            var old = images.querySelector('img[data-uid]');
            if (old)
                enclosureBlocks[objType].uid = old.getAttribute('data-uid');
            images.innerHTML = '<img src="' + ds.head.path_ + '">';
            images.classList.add('noBefore');
            document.getElementById('object_id_' + objType).value = ds.head.object_id_;
            enableSave();
            if (typeof callback === 'function')
                callback(ds.body[0] || {});
        });
        input.value = '';
    };
    input.click();
}

// Takes the picture UID out of the block of objType; saving deletes it.
function deleteImg(objType, UID, objCode, corpNoWant, el) {
    if (!UID)
        return;
    enclosureBlocks[objType].uid = UID;
    var images = uploadDivOf(objType).querySelector('#imagesDiv');
    images.innerHTML = '';
    images.classList.remove('noBefore');
    document.getElementById('object_id_' + objType).value = '';
    enableSave();
}

// The download link carries the picture's address.
function downloadImage() {
    return true;
}

// Puts the fields read off a picture into the inputs of the same name.
function fillRecognized(data) {
    Object.keys(data || {}).forEach(function (field) {
        var input = document.getElementById(field);
        if (input && data[field] !== '')
            input.value = data[field];
    });
}

function showEnclosureError(message) {
    var tips = document.querySelector('.submitErrorTips');
    if (tips)
        tips.textContent = message;
    else
        alert(message);
}

// Saves the fields and pictures of the page for objCode, then goes to returnUrl.
function batchSaveNew(el, objType, objCode, returnUrl) {
    if (el.classList.contains('disabledSubmit'))
        return;
    var head = {};
    document.querySelectorAll('#form input[type="hidden"][name]').forEach(function (input) { head[input.name] = input.value; });
    document.querySelectorAll('.contentItemForm input[id], .contentItemForm select[id]').forEach(function (input) {
        head[input.id] = input.value;
    });
    Object.keys(enclosureBlocks).forEach(function (key) {
        if (enclosureBlocks[key].uid) {
            head['uid_' + key] = enclosureBlocks[key].uid;
            head['objCode_' + key] = objCode;
        }
    });
    head[enclosureSave.key] = objCode;
    fetch('/services/' + enclosureSave.service, {
        method: 'POST', headers: { 'Content-Type': 'application/json' },
        body: JSON.stringify({ head: head, body: [] })
    }).then(function (res) { return res.json(); }).then(function (ds) {
        if (ds.state <= 0)
            return showEnclosureError(ds.message);
        location.href = returnUrl + '?' + enclosureSave.param + '=' + encodeURIComponent(objCode);
    });
}
