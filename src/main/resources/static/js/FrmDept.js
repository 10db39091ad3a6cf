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

// Lists the corp's working captains of the type captainType (SvrCarCaptainSearch) to pick one: its code goes into
// the input field, its name into field + "_name"; the filter is part of a name.
function showPayeeDialog(field, corpNo, captainType) {
    showListDialog(field, 'SvrCarCaptainSearch', { captain_type_: captainType, captain_status_: 1 },
        'captain_user_code_', 'captain_name_', 'captain_name_');
}
