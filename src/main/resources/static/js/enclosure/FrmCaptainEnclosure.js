// Page functions of a captain's documents (FrmCaptainManage.idLicense, bankLicense): saving goes to
// SvrCarCaptain.saveCaptainCertificate; the fields read off a picture fill the page.

var enclosureSave = { service: 'SvrCarCaptain.saveCaptainCertificate', key: 'captain_user_code_', param: 'captainUserCode' };

function uploadCaptainIDCardFront(data) {
    fillRecognized(data);
}

function uploadCaptainIDCardReverse(data) {
    fillRecognized(data);
}

function uploadCaptainBankCardFront(data) {
    fillRecognized(data);
}
