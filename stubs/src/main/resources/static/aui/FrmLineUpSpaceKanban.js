// Stand-in for the platform's board of a queueing site's data (AuiConfig.FrmLineUpSpaceKanban), front-end code of
// the platform that can't be had here: it shows the data that the page hands it, and draws no charts.
function FrmLineUpSpaceKanban(element, props) {
    element.classList.add('kanban');
    var head = document.createElement('div');
    head.className = 'kanbanHead';
    if (props.logoUrl) {
        var logo = document.createElement('img');
        logo.src = props.logoUrl;
        logo.alt = 'logo';
        head.appendChild(logo);
    }
    var title = document.createElement('h2');
    title.textContent = props.corpName + ' ' + props.title;
    head.appendChild(title);
    element.appendChild(head);
    var list = document.createElement('dl');
    for (var [key, value] of Object.entries(props)) {
        var term = document.createElement('dt');
        term.textContent = key;
        var item = document.createElement('dd');
        item.textContent = value;
        list.append(term, item);
    }
    element.appendChild(list);
}
