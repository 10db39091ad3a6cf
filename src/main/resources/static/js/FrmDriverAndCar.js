// Page functions of the driver and vehicle pages.

// Sets who receives the driver's pay: a designated payee (enable true) or the driver, then shows the page again.
function updatePayee(driverNo, enable) {
    callService('SvrDriverInfoSearch', { driver_no_: driverNo }, function (found) {
        if (!found.body || found.body.length === 0) {
            alert(found.message || '司机不存在');
            return;
        }
        var row = { driver_user_code_: found.body[0].driver_user_code_, enable_designated_: enable };
        callService('SvrDriverInfoModify', {}, function (data) {
            if (data.state !== 1)
                alert(data.message);
            location.reload();
        }, [row]);
    });
}
