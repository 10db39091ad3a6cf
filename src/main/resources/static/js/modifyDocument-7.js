// Page functions of the pages that edit several records of a grid at once.

// The values of a record: its inputs and selects by name, and the text of its other cells by their role.
function readRecord(element) {
    var row = {};
    element.querySelectorAll('[role]').forEach(function (cell) {
        if (!cell.querySelector('input, select'))
            row[cell.getAttribute('role')] = cell.textContent.trim();
    });
    element.querySelectorAll('input[name], select[name], textarea[name]').forEach(function (input) {
        row[input.name] = input.value;
    });
    return row;
}

// Posts the changed records (those of role "edit", tag tr or li) of the form of role "modify" to url as the data
// parameter, a data set whose head holds the values of the page's other forms; shows the answer's message.
function saveRecords(url, tag) {
    var grid = document.querySelector('form[role=modify]');
    var head = {};
    document.querySelectorAll('form').forEach(function (form) {
        if (form !== grid)
            Object.assign(head, readRecord(form));
    });
    var body = Array.from(grid.querySelectorAll(tag + '[role=edit]')).map(readRecord);
    if (body.length === 0) {
        alert('没有修改的记录');
        return;
    }
    var params = new URLSearchParams();
    params.append('data', JSON.stringify({ head: head, body: body }));
    fetch(url, { method: 'POST', body: params })
        .then(function (res) { return res.json(); })
        .then(function (answer) {
            alert(answer.message);
            if (answer.result)
                location.reload();
        });
}

function saveTran(url, sender) {
    saveRecords(url, 'tr');
}

function saveTran_phone(url, sender) {
    saveRecords(url, 'li');
}
