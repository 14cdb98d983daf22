/*
 * Models one element drawn on a note page: pen and highlighter strokes kept as point arrays with
 * pressure, two-point shapes and images, and single-anchor stickers, text and comment markers.
 * draw renders the element from cached Paths and bounds that are built lazily and cleared by add
 * and touch. hit, touches and eraseCapsule run selection and erasing on the same points through
 * the segment-distance helpers. write and read store the fields in one fixed order, and image
 * loads bitmaps by name relative to the static curDir through a small shared cache.
 */
package com.zalvarex.notes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DiscretePathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Fields are package-visible and set directly. After any change to points, width, size or text,
 * touch must be called so the cached path, path2, bounds and cumLength are rebuilt.
 */
final class Item {
    /**
     * Element kinds held in type. write stores the value as a single byte.
     */
    static final int PEN=0,HIGHLIGHT=1,SHAPE=2,STICKER=3,TEXT=4,IMAGE=5,COMMENT=6;
    /**
     * Outline kinds for SHAPE. The same shape field also holds a P_ pen kind for PEN items and an
     * M_ mode for HIGHLIGHT items.
     */
    static final int S_LINE=0,S_ARROW=1,S_RECT=2,S_OVAL=3,S_TRI=4,S_DIAMOND=5,S_ARC=6;
    /**
     * For PEN, INK and BRUSH taper at the ends, CALLI varies width with direction, and PENCIL adds
     * grainy overlay strokes in draw.
     */
    static final int P_INK=0,P_BALL=1,P_PENCIL=2,P_BRUSH=3,P_CALLI=4;
    /**
     * M_HIGHLIGHTER draws with square caps, a fixed alpha and multiply blending. M_NORMAL draws
     * the plain color with round caps.
     */
    static final int M_HIGHLIGHTER=0,M_NORMAL=1;

    /**
     * pointCount is the number of valid entries in xs, ys and pressures. The arrays can be longer
     * because they grow by doubling.
     */
    int type,layer,color=0xff000000,pointCount,shape;
    /**
     * width is the stroke width for strokes and shapes, and size is the text size for stickers and
     * text. scaleAbout scales both.
     */
    float width=3,size=40;
    String text="";
    float[] xs=new float[8],ys=new float[8],pressures=new float[8];
    long time;
    Path path,path2;
    RectF bounds;
    private float[] cumLength;private int cumLengthSize;

    /**
     * Each interior point serves as a quadratic control point, and the curve ends at the midpoint
     * to the next point, which gives a smooth line through the midpoints. A single point gets a
     * tiny segment so that round caps still draw a dot. Needs pointCount of at least 1.
     */
    private Path centerline(){Path p=new Path();p.moveTo(xs[0],ys[0]);if(pointCount==1){p.lineTo(xs[0]+.01f,ys[0]);return p;}for(int i=1;i<pointCount-1;i++)p.quadTo(xs[i],ys[i],(xs[i+1]+xs[i])/2,(ys[i+1]+ys[i])/2);p.lineTo(xs[pointCount-1],ys[pointCount-1]);return p;}
    /**
     * The first two points are opposite corners or endpoints, and min/max makes the drag direction
     * irrelevant. Arrow barbs are max(18, width*5) long and sit 0.45 rad either side of the
     * reversed direction. For an arc, the oval box is extended down by its own height so the top
     * half fills the dragged box: y 100 to 150 gives box 100..200, and the top half spans
     * 100..150.
     */
    private void drawShape(Canvas c,Paint p){float x1=xs[0],y1=ys[0],x2=xs[1],y2=ys[1];switch(shape){case S_LINE:c.drawLine(x1,y1,x2,y2,p);break;case S_ARROW:{c.drawLine(x1,y1,x2,y2,p);double ang=Math.atan2(y2-y1,x2-x1);float h=Math.max(18,width*5);for(int s=-1;s<=1;s+=2){double a=ang+Math.PI-s*.45;c.drawLine(x2,y2,x2+(float)Math.cos(a)*h,y2+(float)Math.sin(a)*h,p);}break;}case S_RECT:c.drawRect(Math.min(x1,x2),Math.min(y1,y2),Math.max(x1,x2),Math.max(y1,y2),p);break;case S_OVAL:c.drawOval(new RectF(Math.min(x1,x2),Math.min(y1,y2),Math.max(x1,x2),Math.max(y1,y2)),p);break;case S_TRI:{Path t=new Path();t.moveTo((x1+x2)/2,Math.min(y1,y2));t.lineTo(Math.max(x1,x2),Math.max(y1,y2));t.lineTo(Math.min(x1,x2),Math.max(y1,y2));t.close();c.drawPath(t,p);break;}case S_DIAMOND:{Path d=new Path();float a=Math.min(x1,x2),b=Math.max(x1,x2),c2=Math.min(y1,y2),dd=Math.max(y1,y2),mx=(a+b)/2,my=(c2+dd)/2;d.moveTo(mx,c2);d.lineTo(b,my);d.lineTo(mx,dd);d.lineTo(a,my);d.close();c.drawPath(d,p);break;}case S_ARC:c.drawArc(new RectF(Math.min(x1,x2),Math.min(y1,y2),Math.max(x1,x2),Math.max(y1,y2)+(Math.max(y1,y2)-Math.min(y1,y2))),180,180,false,p);break;}}

    // Calligraphy width follows the stroke angle against a fixed nib; other pens use pressure and end taper.
    private float halfWidth(int i){if(type==PEN&&shape==P_CALLI&&pointCount>1){int a=Math.max(0,i-1),b=Math.min(pointCount-1,i+1);float ang=(float)Math.atan2(ys[b]-ys[a],xs[b]-xs[a]);return Math.max(.3f,width*(.16f+.84f*(float)Math.abs(Math.sin(ang-.785f)))*.62f);}float pressure=width*pressures[i]*.5f;float taper=type==PEN&&pointCount>2&&(shape==P_INK||shape==P_BRUSH)?taper(i):1f;return Math.max(.3f,pressure*taper);}
    /**
     * cumLength caches cumulative arc length and is rebuilt when pointCount changes. d is the
     * distance to the nearer end. Inside ramp the factor eases by smoothstep from minF up to 1,
     * and minF nears 1 for short strokes. Example: ink, width 4, total length 28 gives short_=0.5,
     * minF=1-0.6*0.25=0.85, and ramp=min(14, 11.2)=11.2, so an endpoint gets 0.85.
     */
    private float taper(int i){if(cumLength==null||cumLengthSize!=pointCount){cumLength=new float[pointCount];cumLengthSize=pointCount;for(int j=1;j<pointCount;j++)cumLength[j]=cumLength[j-1]+(float)Math.hypot(xs[j]-xs[j-1],ys[j]-ys[j-1]);}float total=cumLength[pointCount-1];if(total<.001f)return 1f;float w=width,span=shape==P_BRUSH?5f:3.5f,ramp=Math.min(w*span,total*.4f),d=Math.min(cumLength[i],total-cumLength[i]);if(d>=ramp)return 1f;float t=d/ramp,eased=t*t*(3-2*t),end=shape==P_BRUSH?.12f:.4f,short_=Math.min(1,total/(width*14)),minF=1-(1-end)*short_*short_;return minF+(1-minF)*eased;}
    /**
     * Keeps every style field through copy but starts with fresh empty arrays, so eraser pieces
     * can add points.
     */
    private Item emptyPiece(){Item it=copy();it.pointCount=0;it.xs=new float[8];it.ys=new float[8];it.pressures=new float[8];return it;}
    // Bisects the segment a-b for the point where it crosses the eraser capsule boundary.
    private static float edgeT(float[] a,float[] b,float x1,float y1,float x2,float y2,float r,boolean deleteA){float lo=0,hi=1;for(int i=0;i<16;i++){float t=(lo+hi)*.5f;float px=a[0]+(b[0]-a[0])*t,py=a[1]+(b[1]-a[1])*t;boolean del=segDist(px,py,x1,y1,x2,y2)<=r;if(del==deleteA)lo=t;else hi=t;}return (lo+hi)*.5f;}
    /**
     * Gives the z-component of (b-a)×(c-a). Its sign tells which side of line ab point c lies on,
     * which segSegDist uses for its crossing test.
     */
    static float cross(float ax,float ay,float bx,float by,float cx,float cy){return (bx-ax)*(cy-ay)-(by-ay)*(cx-ax);}

    /**
     * Doubles the arrays when they are full, which relies on a nonzero length: arrays start at 8,
     * and read keeps at least 8. Clears every cache because the geometry changed.
     */
    void add(float x,float y,float pressure){if(pointCount==xs.length){xs=Arrays.copyOf(xs,pointCount*2);ys=Arrays.copyOf(ys,pointCount*2);pressures=Arrays.copyOf(pressures,pointCount*2);}xs[pointCount]=x;ys[pointCount]=y;pressures[pointCount]=pressure;pointCount++;path=null;path2=null;bounds=null;cumLength=null;}
    // A shape whose text is "F" followed by a hex RGB value is drawn filled with that color.
    void draw(Canvas c,Paint p){p.reset();p.setAntiAlias(true);switch(type){case PEN:p.setStyle(Paint.Style.FILL);p.setColor(shape==P_PENCIL?pencilTone(0x48):color);if(pointCount==1)c.drawCircle(xs[0],ys[0],halfWidth(0),p);else{if(path==null)path=outline();c.drawPath(path,p);c.drawCircle(xs[0],ys[0],halfWidth(0),p);c.drawCircle(xs[pointCount-1],ys[pointCount-1],halfWidth(pointCount-1),p);if(shape==P_PENCIL){if(path2==null)path2=centerline();p.setStyle(Paint.Style.STROKE);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);p.setStrokeWidth(Math.max(1,width*.55f));p.setPathEffect(new DiscretePathEffect(2.2f,1.1f));p.setColor(pencilTone(0x90));c.drawPath(path2,p);p.setStrokeWidth(Math.max(.8f,width*.4f));p.setPathEffect(new DiscretePathEffect(3.1f,1.6f));p.setColor(pencilTone(0x70));c.drawPath(path2,p);}}break;case HIGHLIGHT:p.setStyle(Paint.Style.STROKE);p.setStrokeJoin(Paint.Join.ROUND);p.setStrokeWidth(width);if(shape==M_NORMAL){p.setStrokeCap(Paint.Cap.ROUND);p.setColor(color);}else{p.setStrokeCap(Paint.Cap.SQUARE);p.setXfermode(MULTIPLY);p.setColor((color&0xffffff)|0xb4000000);}if(path==null)path=centerline();c.drawPath(path,p);break;case SHAPE:if(text!=null&&text.length()>1&&text.charAt(0)=='F')try{int fill=(int)Long.parseLong(text.substring(1),16);p.setStyle(Paint.Style.FILL);p.setColor(0xff000000|fill);drawShape(c,p);break;}catch(NumberFormatException ignored){}p.setStyle(Paint.Style.STROKE);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);p.setStrokeWidth(width);p.setColor(color);drawShape(c,p);break;case STICKER:p.setTextAlign(Paint.Align.CENTER);p.setTextSize(size);c.drawText(text,xs[0],ys[0]+size*.35f,p);break;case TEXT:p.setTextSize(size);p.setColor(color);String[] lines=text.split("\n",-1);for(int i=0;i<lines.length;i++)c.drawText(lines[i],xs[0],ys[0]+size*(1.05f+i*1.25f),p);break;case IMAGE:Bitmap b=image(text);RectF r=new RectF(Math.min(xs[0],xs[1]),Math.min(ys[0],ys[1]),Math.max(xs[0],xs[1]),Math.max(ys[0],ys[1]));if(b!=null){p.setFilterBitmap(true);c.drawBitmap(b,null,r,p);}else{p.setStyle(Paint.Style.FILL);p.setColor(0xffe0e3ea);c.drawRect(r,p);}break;case COMMENT:p.setStyle(Paint.Style.FILL);p.setColor(0xffffc83d);float x=xs[0],y=ys[0];RectF comment=new RectF(x-20,y-20,x+20,y+14);c.drawRoundRect(comment,9,9,p);Path tail=new Path();tail.moveTo(xs[0]-8,ys[0]+13);tail.lineTo(xs[0]-12,ys[0]+24);tail.lineTo(xs[0]+4,ys[0]+13);tail.close();c.drawPath(tail,p);p.setColor(0xff5a4300);for(int dot=-1;dot<=1;dot++)c.drawCircle(xs[0]+dot*9,ys[0]-3,2.6f,p);break;default:break;}}

    /**
     * A cheap bounds test padded by slop comes first. Anchored kinds count as hit anywhere inside
     * their bounds. Shapes test the sampled outline segments against half the width plus slop.
     * Stroke segments use a radius scaled by the pen's pressure at the segment start, plus 1.
     */
    boolean hit(float x,float y,float slop){RectF b=bounds();if(x<b.left-slop||x>b.right+slop||y<b.top-slop||y>b.bottom+slop)return false;if(type==STICKER||type==TEXT||type==IMAGE||type==COMMENT)return true;if(type==SHAPE){float[] s=samples();float twice=width*.5f+slop;for(int i=0;i+3<s.length;i+=4)if(segDist(x,y,s[i],s[i+1],s[i+2],s[i+3])<=twice)return true;return false;}float r=slop+width*.5f;if(pointCount==1)return Math.hypot(x-xs[0],y-ys[0])<=r;for(int i=0;i+1<pointCount;i++)if(segDist(x,y,xs[i],ys[i],xs[i+1],ys[i+1])<=r*(type==PEN?pressures[i]:1)+1)return true;return false;}

    /**
     * Tests whether the eraser capsule along segment (x1,y1)-(x2,y2) with radius r reaches the
     * item. Stroke segments ignore their own width, while shapes add half of it. An empty item
     * never touches.
     */
    boolean touches(float x1,float y1,float x2,float y2,float r){if(pointCount==0)return false;RectF b=bounds();float minX=Math.min(x1,x2)-r,maxX=Math.max(x1,x2)+r,minY=Math.min(y1,y2)-r,maxY=Math.max(y1,y2)+r;if(b.right<minX||b.left>maxX||b.bottom<minY||b.top>maxY)return false;if(type==SHAPE){float twice=r+width*.5f;float[] s=samples();for(int i=0;i+3<s.length;i+=4)if(segSegDist(s[i],s[i+1],s[i+2],s[i+3],x1,y1,x2,y2)<=twice)return true;return false;}if(pointCount==1)return segDist(xs[0],ys[0],x1,y1,x2,y2)<=r;for(int i=1;i<pointCount;i++)if(segSegDist(xs[i-1],ys[i-1],xs[i],ys[i],x1,y1,x2,y2)<=r)return true;return false;}

    /**
     * A point eraser is a capsule of zero length, and segDist treats that as a point.
     */
    List<Item> erasePixel(float x,float y,float radius){return eraseCapsule(x,y,x,y,radius);}

    /**
     * Base directory for image names. image returns null while it is unset.
     */
    static File curDir;
    /**
     * Keyed by absolute path and shared by all items. Once it holds more than 12 entries it is
     * cleared entirely rather than evicting single bitmaps.
     */
    private static final HashMap<String,Bitmap>imgCache=new HashMap<String,Bitmap>();
    /**
     * A file is decoded only if it exists. A failed decode is not cached, so it is retried on the
     * next call, and draw shows a gray placeholder meanwhile.
     */
    static Bitmap image(String name){if(curDir==null)return null;File f=new File(curDir,name);String key=f.getAbsolutePath();Bitmap b=imgCache.get(key);if(b==null&&f.exists()){b=BitmapFactory.decodeFile(key);if(b!=null){if(imgCache.size()>12)imgCache.clear();imgCache.put(key,b);}}return b;}
    /**
     * The field order must match read exactly. Pressures are written only for PEN, and writeUTF
     * throws if the encoded text exceeds 65535 bytes.
     */
    void write(DataOutputStream o)throws IOException{o.writeByte(type);o.writeInt(layer);o.writeInt(color);o.writeFloat(width);o.writeByte(shape);o.writeUTF(text);o.writeFloat(size);o.writeLong(time);o.writeInt(pointCount);boolean hasPressure=type==PEN;for(int i=0;i<pointCount;i++){o.writeFloat(xs[i]);o.writeFloat(ys[i]);if(hasPressure)o.writeFloat(pressures[i]);}}
    /**
     * Rejects a negative count. The first allocation is capped at 1024 and then doubles toward n
     * as data actually arrives, so a corrupt large count fails with EOFException instead of
     * allocating at once. Non-PEN pressures default to 1.
     */
    static Item read(DataInputStream in)throws IOException{Item it=new Item();it.type=in.readByte();it.layer=in.readInt();it.color=in.readInt();it.width=in.readFloat();it.shape=in.readByte();it.text=in.readUTF();it.size=in.readFloat();it.time=in.readLong();int n=in.readInt();if(n<0)throw new IOException("Invalid point count: "+n);it.xs=new float[Math.max(8,Math.min(n,1024))];it.ys=new float[it.xs.length];it.pressures=new float[it.xs.length];it.pointCount=n;boolean hasPressure=it.type==PEN;for(int i=0;i<n;i++){if(i==it.xs.length){int cap=(int)Math.min((long)n,(long)i*2);it.xs=Arrays.copyOf(it.xs,cap);it.ys=Arrays.copyOf(it.ys,cap);it.pressures=Arrays.copyOf(it.pressures,cap);}it.xs[i]=in.readFloat();it.ys[i]=in.readFloat();it.pressures[i]=hasPressure?in.readFloat():1;}return it;}
    /**
     * Cloning the arrays lets a copy be edited independently. Caches are not carried over and
     * rebuild lazily.
     */
    Item copy(){Item it=new Item();it.type=type;it.layer=layer;it.color=color;it.width=width;it.shape=shape;it.text=text;it.size=size;it.time=time;it.pointCount=pointCount;it.xs=xs.clone();it.ys=ys.clone();it.pressures=pressures.clone();return it;}
    /**
     * Strokes return flat x,y pairs, and other non-shape kinds return their bounds center. Shapes
     * return segments of four floats (x1,y1,x2,y2): 4 for a rectangle or diamond, 3 for a
     * triangle, 40 chords for an oval, and 24 chords for the arc. The arc chords are centered on
     * the bottom edge with vertical radius equal to the full height, matching drawShape.
     */
    float[] samples(){if(type==PEN||type==HIGHLIGHT){float[]s=new float[pointCount*2];for(int i=0;i<pointCount;i++){s[i*2]=xs[i];s[i*2+1]=ys[i];}return s;}if(type!=SHAPE){RectF b=bounds();return new float[]{b.centerX(),b.centerY()};}float l=Math.min(xs[0],xs[1]),r=Math.max(xs[0],xs[1]),t=Math.min(ys[0],ys[1]),bb=Math.max(ys[0],ys[1]);ArrayList<float[]>v=new ArrayList<float[]>();switch(shape){case S_LINE:case S_ARROW:v.add(new float[]{xs[0],ys[0],xs[1],ys[1]});break;case S_RECT:v.add(new float[]{l,t,r,t});v.add(new float[]{r,t,r,bb});v.add(new float[]{r,bb,l,bb});v.add(new float[]{l,bb,l,t});break;case S_OVAL:{float cx=(l+r)/2,cy=(t+bb)/2,rx=(r-l)/2,ry=(bb-t)/2;for(int i=0;i<40;i++){double a=Math.PI*2*i/40,b2=Math.PI*2*(i+1)/40;v.add(new float[]{cx+(float)Math.cos(a)*rx,cy+(float)Math.sin(a)*ry,cx+(float)Math.cos(b2)*rx,cy+(float)Math.sin(b2)*ry});}break;}case S_TRI:{float mx=(l+r)/2;v.add(new float[]{mx,t,r,bb});v.add(new float[]{r,bb,l,bb});v.add(new float[]{l,bb,mx,t});break;}case S_DIAMOND:{float mx=(l+r)/2,my=(t+bb)/2;v.add(new float[]{mx,t,r,my});v.add(new float[]{r,my,mx,bb});v.add(new float[]{mx,bb,l,my});v.add(new float[]{l,my,mx,t});break;}case S_ARC:{float cx=(l+r)/2,rx=(r-l)/2,ry=bb-t;for(int i=0;i<24;i++){double a=Math.PI+Math.PI*i/24,b2=Math.PI+Math.PI*(i+1)/24;v.add(new float[]{cx+(float)Math.cos(a)*rx,bb+(float)Math.sin(a)*ry,cx+(float)Math.cos(b2)*rx,bb+(float)Math.sin(b2)*ry});}break;}}float[]s=new float[v.size()*4];for(int i=0;i<v.size();i++)System.arraycopy(v.get(i),0,s,i*4,4);return s;}
    /**
     * Moves each point along its line from the center: cx 0, x 10, f 2 gives 20. Width or size
     * scales too so proportions hold, then the caches are cleared.
     */
    void scaleAbout(float cx,float cy,float f){for(int i=0;i<pointCount;i++){xs[i]=cx+(xs[i]-cx)*f;ys[i]=cy+(ys[i]-cy)*f;}if(type==PEN||type==HIGHLIGHT||type==SHAPE)width*=f;if(type==STICKER||type==TEXT)size*=f;touch();}
    // Splits a stroke into the pieces left outside the eraser capsule; null means the item is untouched.
    List<Item> eraseCapsule(float x1,float y1,float x2,float y2,float r){if((type!=PEN&&type!=HIGHLIGHT)||(type==HIGHLIGHT&&pointCount==2)){if(touches(x1,y1,x2,y2,r))return new ArrayList<Item>();return null;}if(pointCount==0||!touches(x1,y1,x2,y2,r))return null;float step=Math.max(1,r*.5f);ArrayList<float[]>v=new ArrayList<float[]>();v.add(new float[]{xs[0],ys[0],pressures[0]});for(int i=1;i<pointCount;i++){float dx=xs[i]-xs[i-1],dy=ys[i]-ys[i-1],len=(float)Math.hypot(dx,dy);int n=len>step?(int)(len/step):0;for(int s=1;s<=n;s++){float u=(float)s/(n+1);v.add(new float[]{xs[i-1]+dx*u,ys[i-1]+dy*u,pressures[i-1]+(pressures[i]-pressures[i-1])*u});}v.add(new float[]{xs[i],ys[i],pressures[i]});}ArrayList<Item>out=new ArrayList<Item>();Item cur=null;boolean changed=false;float[]prev=v.get(0);boolean prevHit=segDist(prev[0],prev[1],x1,y1,x2,y2)<=r;if(!prevHit){cur=emptyPiece();cur.add(prev[0],prev[1],prev[2]);}for(int i=1;i<v.size();i++){float[] s=v.get(i);boolean hit=segDist(s[0],s[1],x1,y1,x2,y2)<=r;if(prevHit||hit){if(prevHit!=hit){float u=edgeT(prev,s,x1,y1,x2,y2,r,prevHit),ex=prev[0]+(s[0]-prev[0])*u,ey=prev[1]+(s[1]-prev[1])*u,p=prev[2]+(s[2]-prev[2])*u;if(prevHit){cur=emptyPiece();cur.add(ex,ey,p);cur.add(s[0],s[1],s[2]);}else{if(cur==null){cur=emptyPiece();cur.add(prev[0],prev[1],prev[2]);}cur.add(ex,ey,p);if(cur.pointCount>=2)out.add(cur);cur=null;}}changed=true;}else{if(cur==null){cur=emptyPiece();cur.add(prev[0],prev[1],prev[2]);}cur.add(s[0],s[1],s[2]);}prev=s;prevHit=hit;}if(cur!=null&&cur.pointCount>=2)out.add(cur);return changed?out:null;}

    /**
     * Must follow any direct edit of the geometry fields, or draw and hit use a stale path or
     * stale bounds.
     */
    void touch(){path=null;path2=null;bounds=null;cumLength=null;}
    /**
     * Moves every point by dx,dy; anchors, shape corners and image corners all live in xs and ys.
     */
    void translate(float dx,float dy){for(int i=0;i<pointCount;i++){xs[i]+=dx;ys[i]+=dy;}touch();}
    /**
     * The filled ribbon of a pen stroke: the left edge runs forward and the right edge back, each
     * point pushed halfWidth(i) along the unit normal of its neighbours' direction. draw adds the
     * round end caps. Needs pointCount of at least 2.
     */
    private Path outline(){int n=pointCount;float[] nx=new float[n],ny=new float[n];for(int i=0;i<n;i++){int a=Math.max(0,i-1),b=Math.min(n-1,i+1);float dx=xs[b]-xs[a],dy=ys[b]-ys[a],l=(float)Math.hypot(dx,dy);if(l<1e-6f){dx=1;dy=0;l=1;}nx[i]=-dy/l*halfWidth(i);ny[i]=dx/l*halfWidth(i);}Path p=new Path();p.moveTo(xs[0]+nx[0],ys[0]+ny[0]);for(int i=1;i<n;i++)p.lineTo(xs[i]+nx[i],ys[i]+ny[i]);for(int i=n-1;i>=0;i--)p.lineTo(xs[i]-nx[i],ys[i]-ny[i]);p.close();return p;}
    /**
     * The result is cached until touch. Stickers get a square of side 1.2*size, comments a fixed
     * 48-unit square, and text the widest measured line (at least 10) by size*1.25 per line,
     * measured with one shared Paint. Other kinds use their points padded by width*0.9+2.
     */
    RectF bounds(){if(bounds!=null)return bounds;RectF r=new RectF();if(type==STICKER){r.set(xs[0]-size*.6f,ys[0]-size*.6f,xs[0]+size*.6f,ys[0]+size*.6f);}else if(type==COMMENT){r.set(xs[0]-24,ys[0]-24,xs[0]+24,ys[0]+24);}else if(type==TEXT){if(measure==null)measure=new Paint(Paint.ANTI_ALIAS_FLAG);measure.setTextSize(size);String[] lines=text.split("\n",-1);float w=10;for(String ln:lines)w=Math.max(w,measure.measureText(ln));r.set(xs[0],ys[0],xs[0]+w,ys[0]+size*1.25f*lines.length);}else{float l=Float.MAX_VALUE,t=Float.MAX_VALUE,ri=-Float.MAX_VALUE,b=-Float.MAX_VALUE;for(int i=0;i<pointCount;i++){l=Math.min(l,xs[i]);ri=Math.max(ri,xs[i]);t=Math.min(t,ys[i]);b=Math.max(b,ys[i]);}float pad=width*.9f+2;r.set(l-pad,t-pad,ri+pad,b+pad);}bounds=r;return r;}private static Paint measure;
    /**
     * Projects p onto ab and clamps t to [0,1]. A segment with squared length under 1e-6 counts as
     * point a. Example: p(5,5), a(0,0), b(10,0) gives t=0.5 and distance 5.
     */
    static float segDist(float px,float py,float ax,float ay,float bx,float by){float dx=bx-ax,dy=by-ay,l=dx*dx+dy*dy;float tt=l<1e-6f?0:((px-ax)*dx+(py-ay)*dy)/l;tt=Math.max(0,Math.min(1,tt));return (float)Math.hypot(px-(ax+dx*tt),py-(ay+dy*tt));}
    /**
     * Returns 0 when the segments cross, meaning each has its endpoints on opposite sides of the
     * other. Otherwise returns the smallest of the four endpoint-to-segment distances, which also
     * covers collinear overlap.
     */
    static float segSegDist(float ax,float ay,float bx,float by,float cx,float cy,float dx,float dy){float d1=cross(cx,cy,dx,dy,ax,ay),d2=cross(cx,cy,dx,dy,bx,by),d3=cross(ax,ay,bx,by,cx,cy),d4=cross(ax,ay,bx,by,dx,dy);if((d1>0)!=(d2>0)&&(d3>0)!=(d4>0))return 0;return Math.min(Math.min(segDist(ax,ay,cx,cy,dx,dy),segDist(bx,by,cx,cy,dx,dy)),Math.min(segDist(cx,cy,ax,ay,bx,by),segDist(dx,dy,ax,ay,bx,by)));}
    /**
     * One shared instance so the highlighter darkens what lies beneath instead of covering it.
     */
    static final PorterDuffXfermode MULTIPLY=new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
    // Mixes the stroke color 60/40 with a graphite gray and applies the given alpha.
    private int pencilTone(int a){int rgb=0;for(int s=16;s>=0;s-=8){int vc=(color>>s)&255,vp=(0x6b7280>>s)&255;int v=(int)(vc*.6f+vp*.4f);rgb|=(v&255)<<s;}return(a<<24)|rgb;}

}
