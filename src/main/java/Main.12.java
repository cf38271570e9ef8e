import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main
  extends MIDlet
  implements PlayerListener, Runnable
{
  
  public static final void drawBarsV(boolean paramBoolean)
  {
    Graphics localGraphics = graphics;
    for (int i = 0; i < screenHeight; i++)
    {
      int j = screenWidth / 2 - i;
      int k = 1 + i * 2;
      localGraphics.setColor(0);
      localGraphics.fillRect(j, paramBoolean ? i : screenHeight - i, k, 1);
      if ((i != screenHeight - 1) && 1 + (i - 2) * 2 > 0)
      {
        int m = screenWidth / 2 - (i - 2);
        int n = 1 + (i - 2) * 2;
        localGraphics.setColor(11658501);
        localGraphics.fillRect(m, paramBoolean ? i : screenHeight - i, n, 1);
      }
    }
  }
  
  public static final void drawBarsH(boolean paramBoolean)
  {
    Graphics localGraphics;
    (localGraphics = graphics).setColor(11658501);
    for (int i = 0; i < screenWidth; i++) {
      localGraphics.fillRect(paramBoolean ? i : screenWidth - i - 1, screenHeight / 2 - i, 1, 1 + i * 2);
    }
  }
  
  public static final void drawWipeIn()
  {
    drawSprite(1970891773116431L);
    drawBarsH(true);
    popTransform();
    drawSprite(63613911672750095L);
    drawBarsH(false);
    popTransform();
  }
  
  private static final void drawWipeDown()
  {
    drawSprite(62207017825927176L);
    drawBarsV(true);
    popTransform();
  }
  
  private static final void drawWipeUp()
  {
    drawSprite(62207176739717128L);
    drawBarsV(false);
    popTransform();
  }
  
  // The top nibble holds the mode or segment count, the next nibble the number
  // of lit segments and the low 24 bits the colour.
  static final void drawGearBar(int paramInt)
  {
    int j;
    int k;
    int i = (j = k = paramInt & 0xF0000000) >> 28;
    int m = (paramInt & 0xF000000) >> 24;
    int n = paramInt & 0xFFFFFF;
    if (k == 536870912)
    {
      i = 1;
      n = 2576797;
    }
    Graphics localGraphics = graphics;
    drawSprite(47007373380091911L);
    localGraphics.setColor(1249810);
    if (j == Integer.MIN_VALUE)
    {
      localGraphics.fillRect(0, 0, 37, screenHeight);
      localGraphics.setColor(n);
      localGraphics.fillRect(1, 0, 35, screenHeight);
    }
    else
    {
      localGraphics.fillRect(0, 0, 1 + i * 9, screenHeight);
      for (j = 0; j < i; j++)
      {
        if ((j >= m) && (k != 536870912)) {
          n = 2576797;
        }
        localGraphics.setColor(n);
        localGraphics.fillRect(1 + 9 * j, 0, 8, screenHeight);
      }
    }
    popTransform();
    if ((k == 536870912) && (m != 0))
    {
      drawSprite(47288831175098379L);
      drawFrame(graphics, 9, 0, screenHeight);
      popTransform();
    }
  }
  
  public static void initRender()
  {
    if (!sceneReady) {
      try
      {
        stateFlags = (flagBits = pointerX = counter = -1);
        renderer = new Graphics3D();
        light = new Light(new Vector3D(-146, 293, 439), 3730, 1626);
        affine = new AffineTrans();
        viewTrans = new AffineTrans();
        new AffineTrans();
        cameraTrans = new AffineTrans();
        new AffineTrans();
        affine.setIdentity();
        viewTrans.setIdentity();
        lightVector = new Vector3D(1300, 900, 0);
        vector = new Vector3D(-1300, -800, 0);
        lightVector2 = new Vector3D(0, 4096, 0);
        viewTrans.lookAt(lightVector, vector, lightVector2);
        affine.mul(viewTrans);
        figureLayout = new FigureLayout();
        figureLayout.setPerspective(1, 14096, 512);
        figureLayout.setCenter(120, 105);
        figureLayout.setAffineTrans(affine);
        effect = new Effect3D(light, 0, false, null);
        cameraTrans.setIdentity();
        cameraTrans.rotationY(682);
        affine.mul(cameraTrans);
        sceneReady = true;
        return;
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
  }
  
  public static void releaseRender()
  {
    if (sceneReady)
    {
      playerFigure.dispose();
      playerFigure = null;
      figure.dispose();
      figure = null;
      for (int i = 0; i < 9; i++) {
        figures[i].dispose();
      }
      figures = null;
      spoilerFigure.dispose();
      spoilerFigure = null;
      texture.dispose();
      texture = null;
      renderer.dispose();
      renderer = null;
      figureLayout = null;
      effect = null;
      light = null;
      lightVector = null;
      vector = null;
      lightVector2 = null;
      affine = null;
      viewTrans = null;
      cameraTrans = null;
      wheelsImage = null;
      sceneReady = false;
    }
  }
  
  public static final int getCarOffset()
  {
    byte b = getSlotField(7);
    if (bonus == 0) {
      return 99 + b;
    }
    if (bonus == 1) {
      return 104 + b;
    }
    if (bonus == 2) {
      return 109 + b;
    }
    if (bonus == 3) {
      return 114 + b;
    }
    return 0;
  }
  
  public static void steerCar()
  {
    if (stepCount != 0)
    {
      int i = getPressedDirection();
      int j = 0;
      if (((i & 0x2) != 0) || (isKeyHeld(54)))
      {
        pointerY += (pointerY < 133333 ? 16384 : 8192);
        j = 1;
      }
      if (((i & 0x8) != 0) || (isKeyHeld(52)))
      {
        pointerY -= (pointerY > -133333 ? 16384 : 8192);
        j = 1;
      }
      if (j == 0) {
        pointerY += signum(pointerY) * -12288;
      }
      if (pointerY < -400000) {
        pointerY = -400000;
      } else if (pointerY > 400000) {
        pointerY = 400000;
      }
      int k = (getTimer() - stepCount) * pointerY / 1000 / 1000;
      cameraTrans.setIdentity();
      cameraTrans.rotationY(k);
      affine.mul(cameraTrans);
    }
    stepCount = getTimer();
  }
  
  public static void renderCar()
  {
    if (!sceneReady) {
      return;
    }
    try
    {
      drawSprite(115979845840L);
      renderer.bind(graphics);
      for (int i = 0; i < 9; i++) {
        renderer.renderFigure(figures[i], 0, 27, figureLayout, effect);
      }
      renderer.renderFigure(figure, 0, 27, figureLayout, effect);
      renderer.renderFigure(playerFigure, 0, 27, figureLayout, effect);
      renderer.renderFigure(spoilerFigure, 0, 27, figureLayout, effect);
      renderer.flush();
      popTransform();
    }
    catch (Throwable localThrowable)
    {
      localThrowable.printStackTrace();
    }
    finally
    {
      renderer.release(graphics);
    }
  }
  
  public static void loadCar()
  {
    try
    {
      loadCarFigures();
      loadBodyTexture(getSlotField(7));
      loadSpoiler(getSlotField(3));
      loadWheels(getSlotField(4));
      stepCount = (pointerY = 0);
    }
    catch (Throwable localThrowable)
    {
      localThrowable.printStackTrace();
    }
  }
  
  private static void loadCarFigures()
    throws IOException
  {
    if (bonus != stateFlags)
    {
      flagBits = (pointerX = counter = -1);
      if (playerFigure != null) {
        playerFigure.dispose();
      }
      loadResource(buildFigureName(bonus, -1, -1, false, false));
      byte[] arrayOfByte = new byte[stageTable[bonus]];
      System.arraycopy(resourceData, 0, arrayOfByte, 0, stageTable[bonus]);
      playerFigure = new Figure(arrayOfByte);
      figures = new Figure[9];
      for (int i = 0; i < 9; i++)
      {
        if (figures[i] != null) {
          figures[i].dispose();
        }
        figures[i] = new Figure(new StringBuffer().append(buildFigureName(bonus, -1, -1, true, false)).append(i + 1).toString());
      }
      stateFlags = bonus;
    }
  }
  
  private static String buildFigureName(int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean1, boolean paramBoolean2)
  {
    setBuilderText("");
    textBuffer.append(paramInt1);
    if (paramInt2 != -1)
    {
      textBuffer.append("-wheels-");
      textBuffer.append(paramInt2);
    }
    else if (paramInt3 != -1)
    {
      textBuffer.append("-spoilers-");
      textBuffer.append(paramInt3);
    }
    else if (paramBoolean1)
    {
      textBuffer.append("-shadow");
    }
    else if (paramBoolean2)
    {
      textBuffer.append("-rims");
    }
    return textBuffer.toString();
  }
  
  private static void loadBodyTexture(int paramInt)
    throws IOException
  {
    if (paramInt != flagBits)
    {
      if (texture != null) {
        texture.dispose();
      }
      Image localImage = getFrameImage(99 + stateFlags * 5 + paramInt, 0);
      texture = new Texture(encodeBmp(localImage), true);
      if (playerFigure != null) {
        playerFigure.setTexture(texture);
      }
      if (spoilerFigure != null) {
        spoilerFigure.setTexture(texture);
      }
      flagBits = paramInt;
    }
  }
  
  private static void loadSpoiler(int paramInt)
    throws IOException
  {
    if (paramInt != pointerX)
    {
      if (spoilerFigure != null) {
        spoilerFigure.dispose();
      }
      spoilerFigure = new Figure(buildFigureName(stateFlags, -1, paramInt, false, false));
      spoilerFigure.setTexture(texture);
      pointerX = paramInt;
    }
  }
  
  private static void loadWheels(int paramInt)
    throws IOException
  {
    if (paramInt != counter)
    {
      if (figure != null) {
        figure.dispose();
      }
      figure = new Figure(buildFigureName(stateFlags, paramInt, -1, false, false));
      if (wheelsImage == null) {
        wheelsImage = getFrameImage(119, 0);
      }
      figure.setTexture(new Texture(encodeBmp(wheelsImage), true));
      counter = paramInt;
    }
  }
  
  private static final int indexOfColor(int[] paramArrayOfInt, int paramInt1, int paramInt2)
  {
    for (int i = 0; i < paramInt1; i++) {
      if (paramArrayOfInt[i] == paramInt2) {
        return i;
      }
    }
    return -1;
  }
  
  // Builds an 8-bit palettized BMP from the image, as needed by Texture.
  public static final byte[] encodeBmp(Image paramImage)
  {
    int i = paramImage.getWidth();
    int j = paramImage.getHeight();
    int[] arrayOfInt1 = new int[i * j];
    paramImage.getRGB(arrayOfInt1, 0, i, 0, 0, i, j);
    int[] arrayOfInt2 = new int['Ā'];
    int k = 0;
    for (int m = 0; m < i * j; m++)
    {
      int n;
      if ((n = indexOfColor(arrayOfInt2, k, arrayOfInt1[m])) == -1) {
        arrayOfInt2[(k++)] = arrayOfInt1[m];
      }
    }
    // rows are padded to a multiple of four bytes
    int i1 = i;
    if (i % 4 != 0) {
      i1 += (4 - i % 4);
    }
    byte[] arrayOfByte = new byte[54 + k * 4 + i1 * j];
    int m = 0;
    arrayOfByte[(m++)] = 66;
    arrayOfByte[(m++)] = 77;
    m = writeInt(arrayOfByte, m, 2 + 52 + k * 4 + i1 * j);
    m = writeInt(arrayOfByte, m, 0);
    m = writeInt(arrayOfByte, m, 54 + k * 4);
    m = writeInt(arrayOfByte, m, 40);
    m = writeInt(arrayOfByte, m, i);
    m = writeInt(arrayOfByte, m, j);
    m = writeShort(arrayOfByte, m, 1);
    m = writeShort(arrayOfByte, m, 8);
    m = writeInt(arrayOfByte, m, 0);
    m = writeInt(arrayOfByte, m, i1 * j);
    m = writeInt(arrayOfByte, m, 0);
    m = writeInt(arrayOfByte, m, 0);
    m = writeInt(arrayOfByte, m, k);
    m = writeInt(arrayOfByte, m, k);
    for (int i2 = 0; i2 < k; i2++)
    {
      arrayOfByte[(m++)] = ((byte)(arrayOfInt2[i2] & 0xFF));
      arrayOfByte[(m++)] = ((byte)(arrayOfInt2[i2] >> 8 & 0xFF));
      arrayOfByte[(m++)] = ((byte)(arrayOfInt2[i2] >> 16 & 0xFF));
      arrayOfByte[(m++)] = 0;
    }
    for (int i3 = 0; i3 < j; i3++)
    {
      for (int i2 = 0; i2 < i; i2++)
      {
        int i4 = indexOfColor(arrayOfInt2, k, arrayOfInt1[(i2 + i3 * i)]);
        arrayOfByte[(m++)] = ((byte)i4);
      }
      for (int i2 = i; i2 < i1; i2++) {
        arrayOfByte[(m++)] = 0;
      }
    }
    return arrayOfByte;
  }
  
  public static String getRankTextA()
  {
    return buildRankTable();
  }
  
  public static String getRankTextB()
  {
    return buildRankTable();
  }
  
  public static String getRankTextC()
  {
    return buildRankTable();
  }
  
  private static final String buildRankTable()
  {
    int i;
    for (i = 0; i < 5;) {
      if (targets[i] < getElapsed()) {
        i++;
      } else {
        break;
      }
    }
    for (int j = 0; j < 6; j++)
    {
      setBuilderText(getName(146));
      int k = j;
      if (i == k)
      {
        replacePlaceholder(textBuffer, 0, getName(218));
        replacePlaceholder(textBuffer, 1, String.valueOf(getElapsed()));
      }
      else
      {
        if (i < k) {
          k--;
        }
        replacePlaceholder(textBuffer, 0, getName(199 + k));
        replacePlaceholder(textBuffer, 1, String.valueOf(targets[k]));
      }
      labels2[j] = textBuffer.toString();
    }
    setBuilderText(getName(145));
    for (int j = 0; j < 6; j++) {
      replacePlaceholder(textBuffer, j, labels2[(5 - j)]);
    }
    return textBuffer.toString();
  }
  
  public static final void drawTitleBackdrop()
  {
    drawSprite(15728707L);
    fillGradient(true, 0, 3158064);
    popTransform();
    drawBackdropDetail();
  }
  
  public static final void drawTitleBackdropAlt()
  {
    drawSprite(287778537619L);
    fillGradient(true, 3158064, 5395026);
    popTransform();
    drawSprite(919138730005L);
    fillGradient(true, 5395026, 5131854);
    popTransform();
  }
  
  public static final void drawPanelTop()
  {
    drawSprite(287778537640L);
    fillScreen(0);
    popTransform();
  }
  
  public static final void drawPanelBottom()
  {
    drawSprite(1009333043263L);
    fillScreen(0);
    popTransform();
  }
  
  public static final void drawSlideIn(boolean paramBoolean)
  {
    drawSprite(1009333043263L);
    fillGradient(true, 5131854, 0);
    popTransform();
    if (paramBoolean)
    {
      drawSprite(1009333043263L);
      graphics.setColor(0);
      for (int i = 0; i < 12; i++) {
        drawLineSegment(graphics, 0, i, 17 - i, i);
      }
      popTransform();
    }
  }
  
  public static final void drawSwapBackdrop()
  {
    drawSprite(919138730005L);
    fillGradient(true, 5131854, 5395026);
    popTransform();
    drawSprite(1009333043263L);
    fillGradient(true, 5131854, 0);
    popTransform();
  }
  
  public static final void drawPendingMessage()
  {
    if (pendingMessage != null)
    {
      drawSprite(1407503747580024L);
      drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, pendingMessage, 0, 1, 17);
      popTransform();
    }
  }
  
  public static final void drawTopAndBottomBars()
  {
    drawSprite(287778537524L);
    fillGradient(true, 3158064, 5395026);
    popTransform();
    drawSprite(287778537524L);
    drawBarProfile(endChunkBytes, 3355443, getTimer() / 13);
    drawBarProfile(payload, 0, getTimer() / 5);
    popTransform();
  }
  
  // Draws ten scrolling bars whose widths and heights come in pairs from the profile.
  private static final void drawBarProfile(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    Graphics localGraphics;
    (localGraphics = graphics).setColor(paramInt1);
    int i = screenWidth * (256 - paramInt2 % 255) >> 8;
    for (int j = 0; j < 10; j++)
    {
      int k = screenWidth * paramArrayOfByte[(j * 2)] >> 8;
      int m = screenWidth * paramArrayOfByte[(j * 2 + 1)] >> 8;
      int n = screenHeight - m;
      if (i < screenWidth) {
        localGraphics.fillRect(i, n, k, m);
      }
      if (i + k > screenWidth) {
        localGraphics.fillRect(i - screenWidth, n, k, m);
      }
      i += k;
    }
  }
  
  public static final void drawFrameTop()
  {
    drawSprite(17195598055L);
    drawFrame(graphics, 15, screenWidth / 2, 0);
    popTransform();
  }
  
  public static final void drawFrameBottom()
  {
    drawSprite(42965401825L);
    drawFrame(graphics, 13, screenWidth / 2, screenHeight);
    popTransform();
  }
  
  public static final void showCar()
  {
    renderCar();
  }
  
  public static final void drawCaption(String paramString)
  {
    drawSprite(1407387783528466L);
    drawString(3, paramString, 36);
    popTransform();
  }
  
  public static final void drawStatus(boolean paramBoolean)
  {
    if ((speedClass > 1) && ((paramBoolean) || (player.rank != fadeSteps)))
    {
      drawSprite(1688871339950095L);
      if (!paramBoolean) {
        fillScreen(0);
      }
      charBuffer[0] = ((char)(speedClass - player.rank + 48));
      if (charBuffer[1] == 0) {
        charBuffer[1] = getName(216).charAt(0);
      }
      charBuffer[2] = ((char)(speedClass + 48));
      drawChars(0, graphics, charBuffer, 0, 3, 0, screenHeight, 36);
      fadeSteps = player.rank;
      popTransform();
    }
    if ((paramBoolean) || (player.boostCount != lastX2))
    {
      drawSprite(25614265834143753L);
      if (!paramBoolean) {
        fillScreen(0);
      }
      for (int i = 0; i < player.maxBoosts; i++)
      {
        int j = 7;
        if (i >= player.maxBoosts - player.boostCount) {
          j = 8;
        }
        drawFrame(graphics, j, i * 13 + (i - 1), 0);
      }
      lastX2 = player.boostCount;
      popTransform();
    }
    if ((lapCount > 1) && ((paramBoolean) || (activeLanes != lastY)))
    {
      drawSprite(45036017753325583L);
      if (!paramBoolean) {
        fillScreen(0);
      }
      drawString(0, new StringBuffer().append(getName(219 + activeLanes - 1)).append("").toString(), 40);
      lastY = activeLanes;
      popTransform();
    }
  }
  
  public static final void drawRaceResult(boolean paramBoolean1, boolean paramBoolean2)
  {
    if ((!paramBoolean1) || (!isNewGame))
    {
      if ((paramBoolean2) || (getElapsed() != touchX))
      {
        drawSprite(2251821294944271L);
        if (!paramBoolean2) {
          fillScreen(0);
        }
        drawString(0, getTimeText(), 36);
        touchX = getElapsed();
        popTransform();
      }
      if ((paramBoolean2) || (getElapsedBonus() != touchY))
      {
        drawSprite(37717668360421391L);
        if (!paramBoolean2) {
          fillScreen(0);
        }
        drawString(0, getBonusText(), 40);
        touchY = getElapsedBonus();
        popTransform();
      }
    }
    else if (paramBoolean2)
    {
      drawString(0, getName(214), 33);
    }
  }
  
  public static final void drawHud(boolean paramBoolean)
  {
    boolean bool = isPaintable();
    drawSprite(15728667L);
    if (bool) {
      fillScreen(0);
    }
    drawSprite(1407387783528466L);
    if (selectedMode != -1) {
      drawStatus(bool);
    } else if ((abortFlag) && (selectedMode == -1)) {
      drawRaceResult(paramBoolean, bool);
    }
    popTransform();
    popTransform();
  }
  
  public static final void drawMenu(boolean paramBoolean)
  {
    Widget localMenu = findSlot();
    drawSprite(5911283761152221L);
    if (localMenu != null) {
      localMenu.paint(graphics);
    }
    popTransform();
    if (paramBoolean)
    {
      drawBlinkIndicator();
    }
    else
    {
      if ((localMenu != null) && (Widget.isCommitted()))
      {
        drawSprite(62206279091552264L);
        drawBarsV(true);
        popTransform();
      }
      if ((localMenu != null) && (Widget.isDismissed()))
      {
        drawSprite(62207176739717128L);
        drawBarsV(false);
        popTransform();
      }
    }
  }
  
  public static final void drawMenuOverlay()
  {
    Widget localMenu;
    if ((localMenu = findSlot()) != null)
    {
      drawSprite(6756421655855159L);
      localMenu.paint(graphics);
      popTransform();
      drawBlinkIndicator();
    }
  }
  
  public static final void drawTintedSprite(long paramLong, int paramInt)
  {
    drawSprite(paramLong);
    fillScreen(paramInt);
    popTransform();
  }
  
  private static final void drawBottomBand(long paramLong, int paramInt)
  {
    drawSprite(paramLong);
    graphics.setColor(paramInt);
    drawLineSegment(graphics, 0, screenHeight - 1, screenWidth - 1, 0);
    popTransform();
  }
  
  private static final void drawFullBand(long paramLong, int paramInt)
  {
    drawSprite(paramLong);
    graphics.setColor(paramInt);
    drawLineSegment(graphics, 0, 0, screenWidth, screenHeight);
    popTransform();
  }
  
  private static final void drawGradientSpan(long paramLong, int paramInt1, int paramInt2)
  {
    drawSprite(paramLong);
    fillGradient(false, paramInt1, paramInt2);
    popTransform();
  }
  
  public static final void drawBackdrop(boolean paramBoolean)
  {
    drawTintedSprite(1065152217089L, 9226794);
    drawBottomBand(1408388496621580L, 9226794);
    drawGradientSpan(4786083936010241L, 9226794, 4221986);
    if (!paramBoolean)
    {
      drawTintedSprite(1408440049008641L, 2576797);
      drawBottomBand(59673738740039685L, 2576797);
      drawTintedSprite(61081109329805313L, 2576797);
      drawBottomBand(57703482622672903L, 1519709);
      drawFullBand(57703516982411271L, 1519709);
      drawTintedSprite(59673803166318593L, 1519709);
      drawTintedSprite(59673871885795329L, 1519709);
      drawTintedSprite(1142477029377L, 2576797);
      drawTintedSprite(1408594667831297L, 2114433);
      drawFullBand(59673919128666117L, 2114433);
      drawTintedSprite(61081315488235521L, 2114433);
    }
    drawTintedSprite(1219771039745L, 1137629);
    drawFullBand(1408598950019084L, 1137629);
    drawGradientSpan(4786350223982593L, 1137629, 1325171);
  }
  
  public static final void drawBackdropDetail()
  {
    drawSprite(115979845672L);
    drawSprite(9851740149645322L);
    drawGradientLine(0, 0, screenWidth, screenHeight, 1978652, 3510315);
    popTransform();
    drawGradientSpan(12666532878548993L, 3510315, 1978908);
    drawTintedSprite(124555689985L, 1388123);
    drawFullBand(7037003267833872L, 1388123);
    drawBottomBand(563151817342983L, 1387344);
    drawGradientSpan(2533472374030337L, 1387344, 1075199);
    drawTintedSprite(283468431361L, 1059154);
    drawBottomBand(2533515309219850L, 1059154);
    drawGradientSpan(5348260795187201L, 1059154, 873423);
    popTransform();
  }
  
  public static final void drawMainMenu(boolean paramBoolean)
  {
    if (!paramBoolean) {
      drawBackdrop(false);
    }
    drawListWindow(paramBoolean);
  }
  
  public static final void drawNameEntryOverlay()
  {
    drawSprite(1279915982870L);
    fillScreen(0);
    drawSprite(2534559000166418L);
    drawString(0, getLabelA(), 36);
    drawString(0, getLabelB(), 40);
    popTransform();
    popTransform();
  }
}
