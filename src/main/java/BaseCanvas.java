/*
 * Declares the shared abstract base for the game's canvases, extending FullCanvas.
 */
import com.nokia.mid.ui.FullCanvas;

public abstract class BaseCanvas extends FullCanvas{}
