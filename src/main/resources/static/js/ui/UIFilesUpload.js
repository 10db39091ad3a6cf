// Page functions of the picture uploads (UIFilesUpload). Each block holds the pictures of one kind of document: a
// picture picked is kept at the block's upload address and its object id goes with the page's save (batchSave); a
// kept picture can be replaced (the save keeps it as a replaced one), deleted (its UID goes with the save as one to
// delete), read again, or made the one in use.

function filesBlock(el) {
    return el.closest('.filesUpload');
}

// The upload address's parameters: objCode, type, objType.
function filesParams(block) {
    var path = block.querySelector('.imageShow').getAttribute('data-path') || '';
    return new URLSearchParams(path.substring(path.indexOf('?') + 1));
}

function showFileItem(block, li) {
    block.querySelectorAll('.imageTitle li').forEach(function (item) { item.classList.remove('current'); });
    li.classList.add('current');
    block.querySelector('.preImg').src = li.querySelector('img').getAttribute('src');
    var empty = li.classList.contains('empty');
    block.querySelector('.imageShow').classList.toggle('empty', empty);
    block.querySelector('.imageOpera').classList.toggle('empty', empty);
}

function enableFilesSave() {
    document.querySelectorAll('.filesButton').forEach(function (btn) { btn.classList.remove('disabled'); });
}

function pickFile(block) {
    if (block.querySelector('.imageShow').classList.contains('readonly'))
        return;
    block.querySelector('input[type=file]').click();
}

// The picture in use when the page was made is the main one; a thumbnail shows its picture, an empty one asks for a file.
document.addEventListener('DOMContentLoaded', function () {
    document.querySelectorAll('.filesUpload').forEach(function (block) {
        var main = block.querySelector('.imageTitle li.current img[data-uid]');
        if (main)
            main.parentNode.setAttribute('data-main', '1');
        block.querySelectorAll('.imageTitle li:not(.add)').forEach(function (li) {
            li.addEventListener('click', function () { showFileItem(block, li); });
        });
        block.querySelector('.imageShow').addEventListener('click', function () {
            if (this.classList.contains('empty'))
                pickFile(block);
        });
    });
    var form = document.querySelector('.filesUpload') && document.querySelector('.filesUpload').closest('form');
    if (form)
        form.addEventListener('input', enableFilesSave);
});

// Keeps the picked file as the current picture of its block, and fills the fields read off it.
function fileInputChangeEvent(input) {
    var block = filesBlock(input), li = block.querySelector('.imageTitle li.current');
    if (!input.files.length || !li)
        return;
    var data = new FormData();
    data.append('file1', input.files[0]);
    fetch(block.querySelector('.imageShow').getAttribute('data-path'), { method: 'POST', body: data })
        .then(function (res) { return res.json(); })
        .then(function (ds) {
            if (ds.state !== 1)
                return showSaveError(ds.message);
            var img = li.querySelector('img');
            img.removeAttribute('data-uid');
            img.setAttribute('src', ds.head.path_);
            li.querySelector('input[type=hidden]').value = ds.head.object_id_;
            li.classList.remove('empty', 'append');
            showFileItem(block, li);
            var read = (ds.body || [])[0] || {};
            Object.keys(read).forEach(function (field) {
                var target = block.querySelector('[name="' + field + '"]');
                if (target && read[field] !== '')
                    target.value = read[field];
            });
            enableFilesSave();
        });
    input.value = '';
}

function deleteLater(block, uid) {
    var uids = block.getAttribute('data-deleted');
    block.setAttribute('data-deleted', uids ? uids + ',' + uid : uid);
}

// A new empty picture in the block, for the file to be picked.
function addFileUpload(button) {
    var block = filesBlock(button), template = block.querySelector('.imageTitle li.add');
    var li = template.cloneNode(true);
    li.classList.remove('add');
    li.classList.add('empty');
    li.querySelector('input[type=hidden]').value = '';
    li.addEventListener('click', function () { showFileItem(block, li); });
    template.parentNode.appendChild(li);
    showFileItem(block, li);
    pickFile(block);
}

function reuploadImage(span) {
    pickFile(filesBlock(span));
}

// Takes the current picture out of its block; a kept one is deleted when the page is saved.
function deleteImage(span, objectIdName) {
    var block = filesBlock(span), li = block.querySelector('.imageTitle li.current');
    var uid = li.querySelector('img').getAttribute('data-uid');
    if (uid)
        deleteLater(block, uid);
    var next = block.querySelector('.imageTitle li:not(.add):not(.current)');
    if (next) {
        li.remove();
        showFileItem(block, next);
    } else {
        li.querySelector('img').setAttribute('src', block.querySelector('.imageTitle li.add img').getAttribute('src'));
        li.querySelector('img').removeAttribute('data-uid');
        li.querySelector('input[type=hidden]').value = '';
        li.classList.add('empty');
        showFileItem(block, li);
    }
    enableFilesSave();
}

// Reads the current picture again (service: the page that reads a kept picture) and fills the fields read off it.
function reidentifyImage(span, service) {
    var block = filesBlock(span), img = block.querySelector('.imageTitle li.current img');
    if (!service || service === 'null' || img.closest('li').classList.contains('empty'))
        return;
    var url = service + '?objType=' + filesParams(block).get('objType') + '&path='
        + encodeURIComponent(img.getAttribute('src'));
    fetch(url).then(function (res) { return res.json(); }).then(function (ds) {
        if (ds.state !== 1)
            return showSaveError(ds.message);
        var read = (ds.body || [])[0] || {};
        Object.keys(read).forEach(function (field) {
            var target = block.querySelector('[name="' + field + '"]');
            if (target && read[field] !== '')
                target.value = read[field];
        });
    });
}

// Makes the current kept picture the one in use: it comes back in use and the main one becomes a replaced one.
function updateMainImage(span) {
    var block = filesBlock(span), li = block.querySelector('.imageTitle li.current');
    var uid = li.querySelector('img').getAttribute('data-uid');
    if (!uid || li.hasAttribute('data-main'))
        return;
    var params = filesParams(block);
    callService('SvrEnclosure.modifyReplacement', { obj_code_: params.get('objCode'), type_: params.get('type'),
        obj_type_: params.get('objType'), path_: li.querySelector('img').getAttribute('src') }, function (ds) {
        if (ds.state !== 1)
            return showSaveError(ds.message);
        location.reload();
    });
}

function showSaveError(message) {
    var tips = document.querySelector('.submitErrorTips');
    if (tips)
        tips.textContent = message;
    else
        alert(message);
}
