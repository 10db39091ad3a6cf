// Page functions of the fleet captains' and drivers' pages.

// The suppliers of the corp (TAppSupInfo.getSupAsShortName): the filter is a supplier's short name; the picked
// supplier's code goes in the target, and its other fields in the inputs named as them.
function showSupDialogs(target) {
    showListDialog(target, 'TAppSupInfo.getSupAsShortName', {}, 'Code_', 'ShortName_', 'ShortName_');
}
