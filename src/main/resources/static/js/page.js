// Functions of every page (UICustomPage).

// Sends the form with opera=action ("save" when none is given), once the browser finds its inputs valid.
function submitForm(formId, action) {
    var form = document.getElementById(formId);
    var opera = form.querySelector('input[name="opera"]');
    if (!opera) {
        opera = document.createElement('input');
        opera.type = 'hidden';
        opera.name = 'opera';
        form.appendChild(opera);
    }
    opera.value = action || 'save';
    if (form.reportValidity())
        form.submit();
}
