// UISavePicture: saves the element that selector finds as a PNG picture named name, its text over its pictures.
function savePicture(selector, name) {
    var box = document.querySelector(selector);
    var images = Array.from(box.querySelectorAll('img'));
    var text = box.innerText.trim();
    var width = Math.max(240, ...images.map(img => img.naturalWidth));
    var height = (text ? 40 : 0) + images.reduce((sum, img) => sum + img.naturalHeight, 0);
    var canvas = document.createElement('canvas');
    canvas.width = width;
    canvas.height = height;
    var ctx = canvas.getContext('2d');
    ctx.fillStyle = '#fff';
    ctx.fillRect(0, 0, width, height);
    ctx.fillStyle = '#000';
    ctx.font = '18px sans-serif';
    ctx.textAlign = 'center';
    var top = 0;
    if (text) {
        ctx.fillText(text, width / 2, 28);
        top = 40;
    }
    for (var img of images) {
        ctx.drawImage(img, (width - img.naturalWidth) / 2, top);
        top += img.naturalHeight;
    }
    var link = document.createElement('a');
    link.href = canvas.toDataURL('image/png');
    link.download = name + '.png';
    link.click();
}
