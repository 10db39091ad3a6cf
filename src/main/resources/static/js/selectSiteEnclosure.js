// The province picker of a bank card (UIEnclosureDom): choosing a province puts its name into bank_area1_.
function initSelectSiteDiv(html) {
    document.addEventListener('DOMContentLoaded', function () {
        var input = document.getElementById('bank_area1_');
        if (!input || input.readOnly)
            return;
        var box = document.createElement('div');
        box.innerHTML = html;
        var picker = box.firstElementChild;
        picker.hidden = true;
        input.after(picker);
        input.addEventListener('focus', function () { picker.hidden = false; });
        picker.addEventListener('click', function (event) {
            if (event.target.hasAttribute('value')) {
                input.value = event.target.textContent;
                picker.hidden = true;
                input.dispatchEvent(new Event('input', { bubbles: true }));
            }
        });
    });
}
