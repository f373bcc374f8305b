// Shared by the canvas pages: the canvas, its context and size in CSS pixels. Each page defines
// draw() and calls size() once its data is set up.
var cv = document.getElementById('c'), g = cv.getContext('2d'), W, H;

function size() {
  var r = window.devicePixelRatio || 1;
  W = window.innerWidth;
  H = window.innerHeight;
  cv.width = W * r;
  cv.height = H * r;
  g.setTransform(r, 0, 0, r, 0, 0);
  draw();
}
window.onresize = size;
