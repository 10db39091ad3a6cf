// Page functions of the fleet captains' and drivers' pages.

// The suppliers of the corp (TAppSupInfo.getSupAsShortName): the filter is a supplier's short name; the picked
// supplier's code goes in the target, and what the page shows of it in the inputs named as its fields.
function showSupDialogs(target) {
    showListDialog(target, 'TAppSupInfo.getSupAsShortName', {}, 'Code_', 'ShortName_', 'ShortName_',
        ['ShortName_', 'Name_', 'Contact_', 'Mobile_', 'Address_', 'SupType_']);
}
