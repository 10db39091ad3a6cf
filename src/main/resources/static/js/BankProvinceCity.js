// Page functions of the bank's province and city.

// Offers, in the city select (bank_area2_), the cities of the province: its options carry their province in
// data-province; the city is cleared when it is not one of the province.
function changeProvince(province) {
    var city = document.getElementById('bank_area2_');
    if (!city || city.tagName !== 'SELECT')
        return;
    Array.from(city.options).forEach(function (option) {
        option.hidden = !!option.dataset.province && option.dataset.province !== province;
    });
    if (city.selectedOptions.length && city.selectedOptions[0].hidden)
        city.value = '';
}
