// Page functions of FrmDept (fleets): add, edit and add a child fleet.

// Shows the operating type only for a fleet: hidden while a fleet_ checkbox on the page is unchecked.
function checkaffiliatedType() {
    var field = document.getElementById('affiliated_type_');
    var fleet = document.querySelector('[name="fleet_"]');
    if (!field)
        return;
    var isFleet = !fleet || (fleet.type === 'checkbox' ? fleet.checked : ['1', 'true'].includes(fleet.value));
    (field.closest('.field') || field).hidden = !isFleet;
    if (fleet && fleet.type === 'checkbox')
        fleet.onchange = checkaffiliatedType;
}

// Asks for the fleet captain's user code and puts it in the inputs of field (the code) and field_name (shown).
function showPayeeDialog(field, corpNo, captainType) {
    var input = document.getElementById(field);
    var code = prompt('请输入车队长的用户代码', input.value);
    if (code === null)
        return;
    input.value = code.trim();
    document.getElementById(field + '_name').value = code.trim();
}
