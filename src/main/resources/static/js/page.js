// Functions of every page (UICustomPage).

// Sends the form with opera=action ("save" when none is given), once the browser finds its inputs valid; to url
// where one is given.
function submitForm(formId, action, url) {
    var form = document.getElementById(formId);
    var opera = form.querySelector('input[name="opera"]');
    if (!opera) {
        opera = document.createElement('input');
        opera.type = 'hidden';
        opera.name = 'opera';
        form.appendChild(opera);
    }
    opera.value = action || 'save';
    if (url)
        form.action = url;
    if (form.reportValidity())
        form.submit();
}

// Whether the page is the phone view (its body's class).
function isPhone() {
    return document.body.classList.contains('phone');
}

// The element of a selector, class, id or tag name ('main', 'content', '.scrollArea').
function findArea(name) {
    return document.querySelector(name) || (/^\w/.test(name) && document.querySelector('.' + name)) || document.getElementById(name);
}

// Keeps the scroll position of the area (and of the window) while the page is left, and brings it back on return.
function initScrollBarHistory(name) {
    var area = findArea(name), key = 'scroll:' + location.pathname;
    var kept = JSON.parse(sessionStorage.getItem(key) || 'null');
    if (kept) {
        window.scrollTo(0, kept.window);
        if (area)
            area.scrollTop = kept.area;
        var row = document.getElementById('tr' + kept.recNo);
        if (row)
            row.classList.add('lastOpened');
    }
    window.addEventListener('pagehide', function () {
        var value = JSON.parse(sessionStorage.getItem(key) || '{}');
        value.window = window.scrollY;
        value.area = area ? area.scrollTop : 0;
        sessionStorage.setItem(key, JSON.stringify(value));
    });
}

// Opens the record's page, keeping the number of the record that was opened (marked on return).
function saveOperaLinkTo(url, recNo) {
    var key = 'scroll:' + location.pathname;
    var value = JSON.parse(sessionStorage.getItem(key) || '{}');
    value.recNo = recNo;
    sessionStorage.setItem(key, JSON.stringify(value));
    location.href = url;
}

// Keeps the head of the page's grids in sight while their rows scroll.
function trCheck() {
    document.querySelectorAll('table.dbgrid thead th').forEach(function (th) {
        th.classList.add('floatHead');
    });
}

// Takes the floating head off the grids that are not shown, so that only the shown grid's head floats.
function clearNearHidden() {
    document.querySelectorAll('.floatHead').forEach(function (th) {
        if (th.offsetParent === null)
            th.classList.remove('floatHead');
    });
}

// Enter in an input of a form moves to the next input instead of sending the form.
function initTabModel() {
    document.querySelectorAll('form input:not([type=hidden]):not([type=submit])').forEach(function (input) {
        input.addEventListener('keydown', function (event) {
            if (event.key !== 'Enter')
                return;
            event.preventDefault();
            var inputs = Array.from(input.form.querySelectorAll('input:not([type=hidden]), select, textarea'));
            var next = inputs[inputs.indexOf(input) + 1];
            if (next)
                next.focus();
        });
    });
}

// Calls the program's service (POST /services/{service}) with the head (and body rows); then(dataOut) gets the answer.
function callService(service, head, then, body) {
    fetch('/services/' + service, { method: 'POST', body: JSON.stringify({ head: head, body: body || [] }) })
        .then(function (res) { return res.json(); })
        .then(then)
        .catch(function (error) { alert(error); });
}

// Lists the rows that the service answers for the text typed in the filter (sent as head[filter] with the other
// values of head), and puts the picked row's code and name into the target's inputs: "codeId,nameId", or a field
// whose code goes in it and name in field + "_name"; of the row's other fields, those that fields names go into the
// inputs of the same id. The page's other inputs are left as they are.
function showListDialog(target, service, head, code, name, filter, fields) {
    var ids = target.split(',');
    var codeId = ids[0], nameId = ids[1] || ids[0] + '_name';
    var dialog = document.createElement('div');
    dialog.className = 'dialog';
    dialog.innerHTML = '<div class="dialogBox"><input type="text" placeholder="查询条件"><button type="button">查询</button>'
        + '<button type="button">关闭</button><table class="dbgrid"><tbody></tbody></table></div>';
    document.body.appendChild(dialog);
    var text = dialog.querySelector('input'), buttons = dialog.querySelectorAll('button');
    var search = function () {
        var value = Object.assign({}, head);
        if (text.value)
            value[filter] = text.value;
        callService(service, value, function (data) {
            var tbody = dialog.querySelector('tbody');
            tbody.innerHTML = '';
            if (data.state !== 1 && data.message)
                tbody.insertRow().insertCell().textContent = data.message;
            (data.body || []).forEach(function (row) {
                var tr = tbody.insertRow();
                tr.insertCell().textContent = row[code];
                tr.insertCell().textContent = row[name];
                tr.onclick = function () {
                    (fields || []).forEach(function (field) {
                        var input = document.getElementById(field);
                        if (input)
                            input.value = row[field];
                    });
                    var codeInput = document.getElementById(codeId), nameInput = document.getElementById(nameId);
                    if (codeInput)
                        codeInput.value = row[code];
                    if (nameInput && nameInput !== codeInput)
                        nameInput.value = row[name];
                    dialog.remove();
                };
            });
        });
    };
    buttons[0].onclick = search;
    buttons[1].onclick = function () { dialog.remove(); };
    text.focus();
    search();
}

// The fleets of the corp (SvrDept.download), those in use.
function showFleetDialog(target) {
    showListDialog(target, 'SvrDept.download', { fleet_: true, Disable_: false }, 'Code_', 'Name_', 'SearchText_');
}

// The car types (SvrCarType.search); the filter is a type's name.
function showCarTypeDialog(target) {
    showListDialog(target, 'SvrCarType.search', {}, 'code_', 'name_', 'name_');
}

// The categories under parentCode of the corp (of corpNo where given); the filter is a category's name.
function showCategoryDialog(target, parentCode, corpNo) {
    var head = { parent_code_: parentCode };
    if (corpNo)
        head.corp_no_ = corpNo;
    showListDialog(target, 'LocalCategoryCommon.search', head, 'code_', 'name_', 'name_');
}

// As showCategoryDialog, the categories kept by the center (corpNo).
function showCenterCategoryDialog(target, parentCode, corpNo) {
    showCategoryDialog(target, parentCode, corpNo);
}

// The trailers that a truck head may be bound to; the filter is part of a plate.
function showCarBodyDialog(target) {
    showListDialog(target, 'SvrPCarRegistration.getCarBody', {}, 'car_no_', 'car_num_', 'car_body_num_');
}

// The truck heads that a trailer may be bound to; the filter is part of a plate.
function showCarHeadDialog(target) {
    showListDialog(target, 'SvrPCarRegistration.getCarHead', {}, 'car_no_', 'car_num_', 'car_head_num_');
}

// The drivers of the corp; the filter is part of a name or phone number.
function showDriverInfoDialog(target) {
    showListDialog(target, 'SvrDriverInfoSearch', {}, 'driver_no_', 'name_', 'search_text_');
}

// Picks a day for the input (its value kept as yyyy-MM-dd).
function showDateDialog(target) {
    var input = document.getElementById(target);
    input.value = input.value.substring(0, 10);
    input.type = 'date';
    if (input.showPicker)
        input.showPicker();
}
