/*
 * Draws the functions of the active LPBAM queue as a chain of boxes joined by arrows, stacked
 * vertically or in a row, and lets the user select, rename, delete and reorder functions and move
 * the queue's circular start node with the mouse. update() rebuilds the UIFunction wrappers from
 * the LPBAM service, and painting then computes each wrapper's box and node rectangles and draws
 * them. The mouse listeners hit-test the rectangles left by the last paint, so interaction depends
 * on a paint having run since the last rebuild. Selection lives in the service as its active
 * function; the drag fields, the arrowhead polygon and the popup fields carry state between the
 * listeners and painting. Changes go to other views through firePropertyChange, and propertyChange
 * reacts to events from the settings panels.
 */
package com.st.microxplorer.plugins.lpbam;

import com.st.components.swing.Popup;
import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.customgui.STFonts;
import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mode;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mcu.lpbam.ILPBAMService;
import com.st.microxplorer.mxsystem.MxSystem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LPBAMQueueSynoptic extends JPanel implements PropertyChangeListener {

	static final Logger log = LogManager.getLogger(LPBAMQueueSynoptic.class);

	/**
	 * Shows a message instead of the diagram when no configuration is active or the active queue
	 * is coupled; update() hides it again once a configuration is active.
	 */
	JLabel synoptic;

	/**
	 * One wrapper per function of the active queue, in service order; rebuilt by update(), with
	 * rectangles filled in during painting.
	 */
	List<UIFunction> functions;

	/**
	 * variable used to signal that the field is modified
	 * null when no modification ongoing
	 */
	UIFunction modifiedFunc;

	
	/**
	 * Font used to draw the functions
	 */
	
	private Font font;

	/**
	 * Gap used by both layouts: the length of the vertical arrows between stacked boxes, and the
	 * step added after each name in the row layout.
	 */
	private int SPACE_BETWEEN_FUNCTIONS = 50;
	
	/**
	 * Width of the column of circular-node boxes drawn to the left of each function box in the
	 * vertical layout.
	 */
	private int WIDTH_NODE_RECT = 32;

	/**
	 * Chooses between drawVerticalAlignement and drawHorizontalAlignement; flipped by the check
	 * box.
	 */
	private boolean verticalAligment;

	private final JCheckBox alignmentCB;
	
	/**
	 * defaultStroke is taken from the first Graphics painted and restored after the 3-pixel
	 * selection stroke or the dashed stroke.
	 */
	Stroke defaultStroke, selectionStroke = new BasicStroke(3);

	/**
	 * Dashed stroke for the box of a function being dragged and for the circularity arrow while it
	 * is dragged.
	 */
	Stroke dottedStroke;

	/**
	 * Set only when a drag starts inside the selected function's box, and cleared on release,
	 * where it triggers the reorder.
	 */
	private boolean dragFunctionOn;

	/**
	 * Set when a drag starts on the circularity arrowhead; on release the node under the pointer
	 * becomes the start of the circular loop.
	 */
	private boolean dragCircularMode;
	
	/**
	 * Last drag position in panel coordinates, read by painting for drag feedback and by
	 * mouseReleased for the drop target.
	 */
	int dragX, dragY;

	/**
	 * Circular mode of the active queue, cached by update(); it decides whether node boxes and the
	 * return arrow are drawn and hit-tested.
	 */
	private boolean bCircularModeinUse;

	private final BufferedImage errorIcon;

	/**
	 * Arrowhead triangle of the last circularity arrow drawn with drawCircularModeArrowLine; mouse
	 * handlers test it to start a circularity drag or show a hint.
	 */
	private Polygon circularModePolygon;

	/**
	 * Hover popup; mouseMoved sets its text and position, and only the vertical drawing shows or
	 * hides it.
	 */
	private Popup popup;

	private String popupText;
	
	private int xPopup;

	private int yPopup;

	private boolean showPopup;

	/**
	 * Set from the function settings panel; the selection outline is drawn only while this is
	 * true.
	 */
	private boolean highlightCurrFunct;

	/**
	 * Rename editor placed inside renamingDIalog; being static, one field is shared by every
	 * instance of this panel.
	 */
	private static JTextField txtF = new JTextField();

	/**
	 * Undecorated window laid over the function box so the name can be edited in place.
	 */
	JDialog renamingDIalog;
	
	/**
	 * Set by Enter or Escape so that the focus loss which follows does not submit the name again;
	 * cleared each time the rename dialog opens.
	 */
	private boolean undo = false;
	
	/**
	 * The wheel listener goes on the parent scroll pane, which only exists once the panel is
	 * placed, so it is added on the first paint.
	 */
	private boolean wheelListenerAdded = false;

	/**
	 * Blue used for the selection outline and the border of the widened rename dialog.
	 */
	private final Color BLUE = new Color(38, 160, 217);

	public LPBAMQueueSynoptic() {
		synoptic = new JLabel();
		verticalAligment = true;
		
		// Dashed stroke of width 1 with 3-pixel dashes and 3-pixel gaps.
		final float epaisseur = 1.0f;
		final float dash1[] = {3.0f, 3.0f};
	    dottedStroke = new BasicStroke(epaisseur, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash1, 0.0f);
		
		
		// Text widths and node labels are measured with this copy of the panel's font.
		Font currentFont = this.getFont(); //the font of this JPanel will be the default font 
		this.font = new Font(currentFont.getFontName(), currentFont.getStyle(), currentFont.getSize());

		functions = new ArrayList<>();
		
		alignmentCB = new JCheckBox("Vertical Alignment");
		alignmentCB.setSelected(true);
		
		
		synoptic.setPreferredSize(new Dimension(400, 500));
		
		renamingDIalog = new JDialog();
		renamingDIalog.setUndecorated(true);
		renamingDIalog.setVisible(false);
		renamingDIalog.getContentPane().add(txtF);

		// The text field's document is a DocumentSizeFilter built with 64.
		txtF.setDocument(new DocumentSizeFilter(64));

		add(synoptic);
		add(alignmentCB);
		popup = new Popup(4000, STFonts.getFONT_MEDIUM_REGULAR(), STGraphicChart.getDarkGreyBackgroundColor(),
				STGraphicChart.getWhiteFontColor(), STGraphicChart.getWhiteFontColor(), 1);
		popup.hidePopup();
		add(popup);
		// Gaining focus selects all text unless the field shows the error colour, so a rejected
		// name stays as typed. Losing focus submits the name unless undo is set: an unchanged name
		// only closes the dialog, an empty name leaves it open, and a name the service rejects
		// keeps the dialog open with the service error as tooltip and a fuchsia background.
		txtF.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent f) {
				if (txtF.getBackground() != STGraphicChart.Fuschia85percent.getColor())
					txtF.selectAll();
			}

			@Override
			public void focusLost(FocusEvent f) {
				
				// The edit ends here whatever the outcome.
				modifiedFunc = null;
				if (!undo && !functions.isEmpty()) {
					ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
					if (lpbam != null) {
						String inputText = txtF.getText();
						// An unchanged name is not submitted again.
						if (inputText.equals(lpbam.getFunctionUserName(lpbam.getActiveFunction()))) {
							renamingDIalog.setVisible(false);
						} else if (!inputText.isEmpty()) {
							boolean success = lpbam.setFunctionUserName(lpbam.getActiveFunction(), inputText);
							if (success) {
								renamingDIalog.setVisible(false);
								update();
								// Other views learn the new name through the new value; the old
								// value is a fixed placeholder string.
								firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_RENAME_FUNCTION, "Don't care", inputText);
								repaint();
								revalidate();
							} else {
								String error = lpbam.getError();
								txtF.setToolTipText(error);
								txtF.setBackground(STGraphicChart.Fuschia85percent.getColor());
								txtF.getHighlighter().removeAllHighlights();
							}
						}			
					}
				}
			}
		});
		// Enter submits like the focus loss but sets undo on success and failure alike, so hiding
		// the dialog does not submit a second time. Escape closes without submitting, and Ctrl+Z
		// puts back the selected function's stored user name.
		txtF.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent arg0) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					modifiedFunc = null;
					if (!functions.isEmpty()) {
						ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
						if (lpbam != null) {
							String inputText = txtF.getText();
							if (!inputText.isEmpty()) {
								boolean success = lpbam.setFunctionUserName(lpbam.getActiveFunction(), inputText);
								if (success) {
									renamingDIalog.setVisible(false);
									undo = true;
									update();
									firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_RENAME_FUNCTION, "Don't care", inputText);
									repaint();
									revalidate();
								} else {
									undo = true;
									String error = lpbam.getError();
									txtF.setToolTipText(error);
									txtF.setBackground(STGraphicChart.Fuschia85percent.getColor());
									txtF.getHighlighter().removeAllHighlights();
								}
							}
						}						
					}	
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					undo = true;
					renamingDIalog.setVisible(false);
				} else if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_Z && getSelectedFunction() != null) {
					txtF.setText(getSelectedFunction().getFctName());
				}
			}

			@Override
			public void keyReleased(KeyEvent arg0) {
			}
		});

		// Toggling the layout changes the preferred size that the next paint computes, so the
		// scroll pane is revalidated as well.
		alignmentCB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				verticalAligment = !verticalAligment;
				repaint();
				revalidate();
				getParentScrollPane().revalidate();
			}
		});
		
		SynopticMouseMotionListener mouseMotionListener = new SynopticMouseMotionListener();
		addMouseMotionListener(mouseMotionListener);
		
		SynopticMouseListener mouseListener = new SynopticMouseListener();
		addMouseListener(mouseListener);
		
		errorIcon = IconsList.ErrorSmall.getImage();

	}
	
	/**
	 * Rebuilds the wrapper list from the service and refreshes the view; every call hides the
	 * rename dialog. An empty or "?" active configuration shows a message and empties the list.
	 */
	public void update() {
		renamingDIalog.setVisible(false);
		
		if (MxSystem.getMxSystem().getProjectConfigurator().getActiveConfig().isEmpty() ||
				MxSystem.getMxSystem().getProjectConfigurator().getActiveConfig().equals("?")){	
			
			synoptic.setVisible(true);
			synoptic.setText("<html><b>Please create or activate a LPBAM application first</b></html>");
			alignmentCB.setVisible(false);
			functions.clear();
			
		} else {
			synoptic.setVisible(false);
			alignmentCB.setVisible(true);
			
			ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
			if (lpbam != null) {
				
				// Read before the wrappers are built because the loop below tests it for each
				// function.
				bCircularModeinUse = lpbam.getQueueCircularMode(lpbam.getActiveQueue());
				functions.clear();
			
				
				LinkedList<Object> lpbamFuncs = lpbam.getFunctions();
				if (lpbamFuncs != null && !lpbamFuncs.isEmpty()) {
					UIFunction functStartingCircularity = null;
					for (Object coreFunct : lpbamFuncs) {
						// Each wrapper reads its names and circular nodes from the service in its
						// constructor.
						UIFunction funct = new UIFunction(coreFunct);
						functions.add(funct);
						if (bCircularModeinUse && funct.isStartedCircularMode() ){
							functStartingCircularity = funct;
						}
					}
					//set the first circular node if none was set !
					if (bCircularModeinUse && functStartingCircularity == null) {
						for (UIFunction func : functions) {
							if (func.getCircularNodeCount() != 0) {
								setDefaultCircularFunction(func);
								break;
							}
						}
					}
				}
			}
		}
		
		// The preferred size is only recomputed during painting, so a second revalidate after
		// pending events lets the scroll pane lay out with the size from the new paint.
		repaint();
		revalidate();
		final JScrollPane scrollpane = getParentScrollPane();
		if (scrollpane != null) {
			SwingUtilities.invokeLater(
				new Runnable() {
		           public void run() {
		        	   scrollpane.revalidate();
		        	   scrollpane.repaint();
		        	   repaint();
		        	   revalidate();
		           }
				}
			);
		}
	}

	
	/**
	 * Walks up the ancestors to the first JScrollPane and returns null when there is none.
	 */
	private JScrollPane getParentScrollPane() {
		//retrieve the scroll pane associated to the panel (it will be needed in several cases)
		Component comp = this.getParent();
		JScrollPane scrollpane=null;
		while ((comp!=null) && !(comp instanceof JScrollPane) ) {
			comp = comp.getParent();
		}
		if (comp!=null)
			scrollpane = (JScrollPane) comp;
		return scrollpane;		
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		
		ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
		
		// A coupled queue is only explained, never drawn; the paired queue's name is the active
		// name without its "Coupled_" prefix, so "Coupled_Queue1" shows as "Queue1".
		if (lpbam.isActiveQueueCoupled()) {
			String htmlText = "<html><p><b>LPBAM reserved Queue. It Can't be edited nor modified</b>:<br>"+
		"This queue is a coupled queue for <b>{QueueName}</b>. It is created automatically when using SPI in full duplex mode (TransmitReceive Data,TransmitReceive). "+
				"This dedicated queue is used to only receive data. This queue is linked and started when starting your LPBAM scenario.</p></html>";
			
			String coupledQueueName = lpbam.getActiveQueueName().replace("Coupled_", "");
			htmlText = htmlText.replace("{QueueName}", coupledQueueName);
			synoptic.setVisible(true);
			synoptic.setText(htmlText);
			return;
		}
		
		Graphics2D g2d = (Graphics2D) g;
		// Captured once so later paints can restore the plain stroke after selection or dashed
		// outlines.
		if (defaultStroke == null) defaultStroke = g2d.getStroke();
		
		
		// antialiasing ON
		RenderingHints rh = g2d.getRenderingHints();
		rh.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHints(rh);
		
		if (verticalAligment) {
			drawVerticalAlignement(g2d);
		} else {
			drawHorizontalAlignement(g2d);
		}
		
		// The listener added here serves only mouseWheelMoved, which closes the rename dialog when
		// the view scrolls.
		if (!wheelListenerAdded) {
			SynopticMouseListener mouseListener = new SynopticMouseListener();
			getParentScrollPane().addMouseWheelListener(mouseListener);

			wheelListenerAdded = true;
		}
		
		// The viewport follows the preferred size just set by the drawing method.
		getParentScrollPane().getViewport().setPreferredSize(getPreferredSize());
		getParentScrollPane().getViewport().validate();
	}

	/**
	 * Lays out functions top to bottom, each box centred in the panel with its node column on the
	 * left, then draws the arrows between them, the circular return path, drag feedback and the
	 * popup. It also sets the panel's preferred size from the layout.
	 */
	private void drawVerticalAlignement(Graphics2D g2d) {	
		int panelWidth = this.getSize().width;
		
		// The first box starts 20 pixels below the check box.
		int y = alignmentCB.getHeight() + 20; //top margin, under the alignment check box
		
		int fontSize = font.getSize();
		
		int xArrowPos = 0;

		
		int rectMaxWidth = 0;
		
		Rectangle nodeRectDraggedOver = null;
		int maxWidth = 0;
		for (UIFunction func :functions) {
			// computeRectangle also positions this function's node boxes. With font size 12 and no
			// circular nodes the box is 22 high, so the next box starts 22 + 50 = 72 pixels lower.
			Rectangle funcRect = func.computeRectangle(g2d, y);
											
			//Highlight the rect circular mode selected
			//if node rect was already drawn over no need to continue...
			if (dragCircularMode && nodeRectDraggedOver == null) {
				nodeRectDraggedOver = func.dragCircularitySelection(g2d,dragX, dragY );
			}
			
			if (rectMaxWidth < funcRect.getWidth() ) rectMaxWidth  =(int)funcRect.getWidth();
			
			if (func.isSelected() && highlightCurrFunct) {
				g2d.setColor(BLUE);
				if (dragFunctionOn) {
					g2d.setStroke(dottedStroke);
				} else {
				    g2d.setStroke(selectionStroke);
				}
			} else {
				g2d.setColor(Color.BLACK);	
				g2d.setStroke(defaultStroke);
			}
			
			// Node boxes are drawn with the colour and stroke just chosen, so they share the
			// function's outline.
			if (bCircularModeinUse) {
				func.drawCircularNodesRect(g2d);
			}
			
			int funcNameLength = g2d.getFontMetrics(font).stringWidth(func.getName());
			// Text is centred in the panel and its baseline sits half a font size below the box
			// middle.
			int textPosX = (panelWidth - funcNameLength) / 2;
			int TextPosY = funcRect.y + funcRect.height / 2 + font.getSize() / 2;

			g2d.drawString(func.getName(), textPosX, TextPosY);
						
			g2d.drawRect(func.getFunctRect().x, func.getFunctRect().y, func.getFunctRect().width, func.getFunctRect().height);
			drawDeletionArea(g2d, func);
			// Calling isEnable also refreshes the error text that the hover popup shows; the icon
			// is centred on the box's top-left corner.
			if (!func.isEnable()) {
				g2d.drawImage(errorIcon, func.getFunctRect().x-errorIcon.getWidth()/2, func.getFunctRect().y-errorIcon.getHeight()/2, null);
			}
			
			// The loop is a 270-degree arc of a circle whose diameter is the box height, centred
			// on the box's bottom-right corner; it starts at the left of that circle and runs
			// down, round and up to its top.
			if (func.shouldRepeat()) {
				//square of the function's height, so that the radius of the arc is half the height
				Rectangle arcRectangle = new Rectangle(func.getFunctRect().x+ func.getFunctRect().width - func.getFunctRect().height/2,func.getFunctRect().y+func.getFunctRect().height/2,func.getFunctRect().height,func.getFunctRect().height) ;
				g2d.drawArc(arcRectangle.x, arcRectangle.y, arcRectangle.width, arcRectangle.height, 180, 270);
			
				// A 1-pixel upward line puts only the arrowhead at the start of the arc.
				drawLineEndedByArrow(g2d, arcRectangle.x, arcRectangle.y+func.getFunctRect().height/2+1, arcRectangle.x, arcRectangle.y+func.getFunctRect().height/2, 5, 5);
				g2d.drawString("x4", arcRectangle.x + arcRectangle.width + 4, arcRectangle.y + arcRectangle.height / 2 + fontSize / 2);
			}
			
			y = funcRect.y + funcRect.height + SPACE_BETWEEN_FUNCTIONS;
			
			if (maxWidth < funcRect.width) maxWidth = funcRect.width;

		}

		// Width is the widest box plus 150 and height the running y, so three 22-pixel boxes under
		// a 23-pixel check box give 43 + 3 * 72 = 259.
		setPreferredSize(new Dimension(maxWidth + 150, y));
		

		g2d.setColor(Color.BLACK);	
		g2d.setStroke(defaultStroke);
		
		int startArrowX = -1;
		int startArrowY = -1;
		int count = 0;
		// Each box except the last gets a downward arrow from its bottom centre across the gap;
		// xArrowPos ends as the last box's centre, which decides on which side the dragged name is
		// drawn.
		for (UIFunction func :functions) {
			startArrowX = func.getFunctRect().x + func.getFunctRect().width / 2;
			startArrowY = func.getFunctRect().y + func.getFunctRect().height;
			xArrowPos = startArrowX;
			count++;
			if (count < functions.size()) {
				drawLineEndedByArrow(g2d, startArrowX, startArrowY, startArrowX, startArrowY + SPACE_BETWEEN_FUNCTIONS, 5, 5);
			}
		}
		
		// The return path leaves the last box downwards for 20 pixels, goes left past the widest
		// node column and climbs to the start node. With centre 200, widest box 100 and node width
		// 32 it turns up at x = 200 - 50 - 20 - 32 = 98.
		if (bCircularModeinUse && !functions.isEmpty()) {
			
			if (dragCircularMode) {
				g2d.setStroke(dottedStroke);
				UIFunction lastFunc = functions.get(functions.size()-1);
				Rectangle startRect = lastFunc.getFunctRect();
				
				int fromX = startRect.x + startRect.width / 2;
				int fromY = startRect.y + startRect.height;
				int toX = fromX;
				int toY = fromY + 20;
				
				g2d.drawLine(fromX, fromY, toX, toY);
				
				fromX = toX;
				fromY = toY;
				toX = fromX;
				toY = fromY;
				toX = fromX-rectMaxWidth/2 -20 - WIDTH_NODE_RECT;
				g2d.drawLine(fromX, fromY, toX, toY);
				fromX = toX;
				fromY = toY;
				toX = fromX;
				
				// While dragging, the path ends at the middle of the highlighted node box, or
				// otherwise the arrow slides along the vertical segment to the pointer's height.
				if (nodeRectDraggedOver != null) {
					toY = nodeRectDraggedOver.y + nodeRectDraggedOver.height / 2;
					g2d.drawLine(fromX, fromY, toX, toY);
					fromY = toY;
					fromX = toX;
					toX = nodeRectDraggedOver.x;
				} else {
					toY = dragY;
					g2d.drawLine(fromX, fromY, toX, toY);
			
				}

				drawCircularModeArrowLine( g2d, fromX,fromY, toX, toY, 10, 10);
			} else {
				g2d.setStroke(defaultStroke);
				UIFunction lastFunc = functions.get(functions.size()-1);
				Rectangle startRect = lastFunc.getFunctRect();
				
				int fromX = startRect.x + startRect.width / 2;
				int fromY = startRect.y + startRect.height;
				int toX = fromX;
				int toY = fromY + 20;
				
				g2d.drawLine(fromX, fromY, toX, toY);
				
				// Getting the start function may itself write a default start node to the model
				// when none is set.
				UIFunction firstFunc = getFunctionStartedCircularity();
								
				fromX = toX;
				fromY = toY;
				toX = fromX;
				toY = fromY;
				toX = fromX-rectMaxWidth/2 -20 - WIDTH_NODE_RECT;
				g2d.drawLine(fromX, fromY, toX, toY);
				fromX = toX;
				fromY = toY;
				toX = fromX;
				toY = firstFunc.getActiveCircularNodeRect().y + firstFunc.getActiveCircularNodeRect().height/2;
				g2d.drawLine(fromX, fromY, toX, toY);

				fromY = toY;
				fromX = toX;
				toX = firstFunc.getFunctRect().x - WIDTH_NODE_RECT;
				
				drawCircularModeArrowLine( g2d, fromX,fromY, toX, toY, 10, 10);
				
			}
		}

		// The dragged name follows the pointer on the side away from the column, with a short
		// arrow pointing back towards it.
		if (dragFunctionOn) {
			
			String funcName = getSelectedFunction().getName();
			int funcNameLength = g2d.getFontMetrics(font).stringWidth(funcName);
			
			int xPointerArrowFrom, xPointerArrowTo;
			if (dragX > xArrowPos) {
				g2d.drawString(getSelectedFunction().getName(), dragX, dragY); //draw the string
				xPointerArrowFrom = dragX;
				xPointerArrowTo = xPointerArrowFrom - 10;
			} else {
				g2d.drawString(getSelectedFunction().getName(), dragX - funcNameLength, dragY); //draw the string
				xPointerArrowFrom = dragX;
				xPointerArrowTo = xPointerArrowFrom + 10;
			}
			
			drawLineEndedByArrow(g2d, xPointerArrowFrom, dragY, xPointerArrowTo, dragY, 5, 5);
		}
		// The popup is bounded by the visible area in panel coordinates: an extent of 400 by 300
		// scrolled to (0, 120) gives (400, 420).
		if (showPopup && !renamingDIalog.isVisible()) {
			JViewport viewport = getParentScrollPane().getViewport();		
			Dimension screenDim = viewport.getExtentSize();
			screenDim.width = screenDim.width + viewport.getViewPosition().x;
			screenDim.height = screenDim.height + viewport.getViewPosition().y;
			popup.showPopup(popupText, xPopup, yPopup, screenDim);
		} else {
			popup.hidePopup(); 
		}
	}

	/**
	 * Lays functions out left to right on a row at half the panel height, then draws arrows
	 * between them, the circular return path and drag feedback. Node boxes are not positioned here
	 * and keep their last computed rectangles.
	 */
	private void drawHorizontalAlignement(Graphics2D g2d) {
		
		int panelHeight = this.getSize().height;

		int x = SPACE_BETWEEN_FUNCTIONS;
		int width = SPACE_BETWEEN_FUNCTIONS;
	
		int fontSize = font.getSize();
		int yTextPos = panelHeight / 2;
		
		UIFunction functionDraggedOver = null;
		for (UIFunction func :functions) {
			int funcNameLength = g2d.getFontMetrics(font).stringWidth(func.getName());
			// Box with 10 pixels of padding each side: x 50, name width 60, font 12 and panel
			// height 200 give (40, 83, 80, 22).
			Rectangle funcRect = new Rectangle(x - 10, yTextPos - fontSize - 5, funcNameLength + 20, fontSize + 10);
			func.setFunctRect(funcRect);
			
			//Highlight the function the circularity arrow is dragged over
			if (dragCircularMode && funcRect.contains(dragX, dragY)) {
				functionDraggedOver = func;
				g2d.setColor(STGraphicChart.VeryLightGray.getColor());
					g2d.fillRect(funcRect.x, funcRect.y, funcRect.width, funcRect.height);					
			}
			
			if (func.isSelected() && highlightCurrFunct) {
				g2d.setColor(BLUE);
				if (this.dragFunctionOn) {
					g2d.setStroke(dottedStroke);
				} else {
				    g2d.setStroke(selectionStroke);
				}
			} else {
				g2d.setColor(Color.BLACK);	
				g2d.setStroke(defaultStroke);
			}
			g2d.drawString(func.getName(), x, yTextPos);
			
			g2d.drawRect(funcRect.x, funcRect.y, funcRect.width, funcRect.height);
			drawDeletionArea(g2d, func);
			if (!func.isEnable()) {
				g2d.drawImage(errorIcon, func.getFunctRect().x - errorIcon.getWidth()/2 , func.getFunctRect().y - errorIcon.getHeight()/2, null);			
			}
			// The loop is the upper half of an ellipse standing on the box top, starting 5 pixels
			// in and half the box wide, with a downward arrowhead at its right end.
			if (func.shouldRepeat()) {
				Rectangle arcRectangle = 
						new Rectangle(func.getFunctRect().x+5,func.getFunctRect().y - func.getFunctRect().height,func.getFunctRect().width / 2,2 * func.getFunctRect().height) ;
				g2d.drawArc(arcRectangle.x, arcRectangle.y, arcRectangle.width, arcRectangle.height, 0, 180);
			
				drawLineEndedByArrow(g2d, func.getFunctRect().x + func.getFunctRect().width / 2 + 5, func.getFunctRect().y - 1, func.getFunctRect().x+ func.getFunctRect().width/2+5, func.getFunctRect().y,5,5);
				g2d.drawString("x4", arcRectangle.x + arcRectangle.width / 2, arcRectangle.y - 4);

			}

			// The next name starts after this name plus 50, so boxes are 30 pixels apart once
			// padding is removed.
			x = x + funcNameLength + width;

		}

		setPreferredSize(new Dimension(x, (int)this.getMinimumSize().getHeight()));
		
		g2d.setColor(Color.BLACK);	
		g2d.setStroke(defaultStroke);
		
		int startArrowX = -1;
		int startArrowY = -1;
		
		// Arrows join each box's right edge to the next box's left edge at the box middle, which
		// is baseline minus half the font size.
		for (UIFunction func :functions) {
			if (startArrowX == -1 && startArrowY == -1) {
				startArrowX = func.getFunctRect().x + func.getFunctRect().width;
				startArrowY = yTextPos - fontSize / 2;
			} else {
				drawLineEndedByArrow(g2d, startArrowX, startArrowY, func.getFunctRect().x, startArrowY, 5, 5);
				startArrowX = func.getFunctRect().x + func.getFunctRect().width;
			}
		}
		
		// The return path goes 20 pixels right from the last box, down by half the box height plus
		// 50, then across to the start function's centre and up to 5 pixels below it.
		if (bCircularModeinUse && !functions.isEmpty()) {
			
			if (dragCircularMode) {
				g2d.setStroke(dottedStroke);
				UIFunction lastFunc = functions.get(functions.size()-1);
				Rectangle startRect = lastFunc.getFunctRect();
				int yIntermediateValue = startRect.height / 2 + 50;
				
				int fromX = startRect.x + startRect.width;
				int fromY = startRect.y + startRect.height / 2;
				int toX = fromX + 20;
				int toY = fromY;
				
				g2d.drawLine(fromX, fromY, toX, toY);
				
				fromX = toX;
				fromY = toY;
				toX = fromX;
				toY = fromY + yIntermediateValue;
				
				g2d.drawLine(fromX, fromY, toX, toY);
				
				fromX = toX;
				fromY = toY;
				if (functionDraggedOver != null) {
					toX = functionDraggedOver.getFunctRect().x + functionDraggedOver.getFunctRect().width / 2;
					g2d.drawLine(fromX, fromY, toX, toY);
					fromY = toY;
					fromX = toX;
					toY = functionDraggedOver.getFunctRect().y + functionDraggedOver.getFunctRect().height+5;
				} else {
					// Without a highlighted function the dragged arrow stays at the lower level
					// and points at the pointer's x.
					toX = dragX;
				}
        		
				drawLineEndedByArrow(g2d, fromX, fromY, toX, toY, 5, 5);
			} else {
				g2d.setStroke(defaultStroke);
				UIFunction lastFunc = functions.get(functions.size()-1);
				Rectangle startRect = lastFunc.getFunctRect();
				int yIntermediateValue = startRect.height / 2 + 50;
				
				int fromX = startRect.x + startRect.width;
				int fromY = startRect.y + startRect.height / 2;
				int toX = fromX + 20;
				int toY = fromY;
				
				g2d.drawLine(fromX, fromY, toX, toY);
				
				
				fromX = toX;
				fromY = toY;
				toX = fromX;
				toY = fromY + yIntermediateValue;
				
				g2d.drawLine(fromX, fromY, toX, toY);
				
				UIFunction firstFunc = getFunctionStartedCircularity();
								
				fromX = toX;
				fromY = toY;
				toX = firstFunc.getFunctRect().x + firstFunc.getFunctRect().width / 2;
				g2d.drawLine(fromX, fromY, toX, toY);
				fromY = toY;
				fromX = toX;
				toY = firstFunc.getFunctRect().y + firstFunc.getFunctRect().height+5;
				
				drawCircularModeArrowLine( g2d, fromX,fromY, toX, toY, 10, 10);
				
			}
		}
		// The dragged name is drawn at the pointer with a vertical arrow pointing back towards the
		// row: upwards above the text when below the baseline, downwards under it otherwise.
		if (dragFunctionOn) {
			
			String funcName = getSelectedFunction().getName();
			
			g2d.drawString(funcName, dragX, dragY); //draw the string
			int pointerArrowFrom, pointerArrowTo;
			if (dragY > yTextPos) {
				pointerArrowFrom = dragY - fontSize -2;
				pointerArrowTo = pointerArrowFrom - 10;
			} else {
				pointerArrowFrom = dragY + 2;
				pointerArrowTo = pointerArrowFrom + 10;
			}
			
			int funcNameLength = g2d.getFontMetrics(font).stringWidth(funcName);
			drawLineEndedByArrow(g2d, dragX + funcNameLength /2, pointerArrowFrom, dragX + funcNameLength /2, pointerArrowTo, 5, 5);
		}
	}
	
	/**
	 * Draws the 8 by 8 delete box with its X in the plain stroke, then restores the caller's
	 * stroke so the function outline keeps its selection style.
	 */
	private void drawDeletionArea(Graphics2D g2d, UIFunction uifct) {
		Stroke currstroke = g2d.getStroke();
		
		g2d.setStroke(defaultStroke);
		g2d.drawRect(uifct.getDeletionArea().x, uifct.getDeletionArea().y,
				uifct.getDeletionArea().width, uifct.getDeletionArea().height);
		g2d.drawLine(uifct.getDeletionArea().x, uifct.getDeletionArea().y,
				uifct.getDeletionArea().x+uifct.getDeletionArea().width, uifct.getDeletionArea().y+uifct.getDeletionArea().width);
		g2d.drawLine(uifct.getDeletionArea().x, uifct.getDeletionArea().y+uifct.getDeletionArea().width,
				uifct.getDeletionArea().x+uifct.getDeletionArea().width, uifct.getDeletionArea().y);
		
		g2d.setStroke(currstroke);
	}
	
	/**
	 * Builds the arrowhead in a frame along the line, with its base arrowW before the end and
	 * arrowH to each side, rotated by the line direction and moved to the start. For (0,0) to
	 * (100,0) with 10 and 10 the triangle is (100,0), (90,10), (90,-10). The triangle is kept in
	 * circularModePolygon for hit tests and filled light grey. A zero-length line gives NaN, which
	 * the int casts turn into 0.
	 */
	private void drawCircularModeArrowLine(Graphics2D g2d, 
			int startX,
			int startY,
			int endX,
			int endY,
			int arrowW, int arrowH) {
		
		int dx = endX - startX;
		int dy = endY - startY;
		double D = Math.sqrt(dx*dx + dy*dy);
		double xm = D - arrowW;
		double xn = xm;
		double ym =  + arrowH;
		double yn = - arrowH;
		double sin = dy / D;
		double cos = dx / D;

		double x = xm*cos - ym*sin + startX;
		ym = xm*sin + ym*cos + startY;
		xm = x;

		x = xn*cos - yn*sin + startX;
		yn = xn*sin + yn*cos + startY;
		xn = x;

		int[] xpoints = {endX, (int) xm, (int) xn};
		int[] ypoints = {endY, (int) ym, (int) yn};
		circularModePolygon = new Polygon(xpoints, ypoints, 3);	
		g2d.drawLine(startX, startY, endX, endY);
		
		Color currCol = g2d.getColor();
		g2d.setColor(STGraphicChart.LightGray.getColor());
		g2d.fillPolygon(circularModePolygon);
		g2d.setColor(currCol);
	}
	
	/**
	 * Same arrowhead geometry as drawCircularModeArrowLine, filled in the current colour and not
	 * kept for hit testing.
	 */
	private void drawLineEndedByArrow(Graphics2D g2d, int startX, int startY, int endX, int endY, int arrowW,
			int arrowH) {
		int dx = endX - startX;
		int dy = endY - startY;
		double D = Math.sqrt(dx*dx + dy*dy);
		double xm = D - arrowW;
		double xn = xm;
		double ym =  + arrowH;
		double yn = - arrowH;
		double sin = dy / D;
		double cos = dx / D;

		double x = xm*cos - ym*sin + startX;
		ym = xm*sin + ym*cos + startY;
		xm = x;

		x = xn*cos - yn*sin + startX;
		yn = xn*sin + yn*cos + startY;
		xn = x;

		int[] xpoints = {endX, (int) xm, (int) xn};
		int[] ypoints = {endY, (int) ym, (int) yn};
		
		g2d.drawLine(startX, startY, endX, endY);
		g2d.fillPolygon(xpoints, ypoints, 3);
	}

	/**
	 * Returns the first function whose box contains the point; functions not yet painted have no
	 * box and are skipped.
	 */
	private UIFunction getFunctionAtLocation(int x, int y) {
		for (UIFunction func : functions) {
			if (func.getFunctRect()!= null && func.getFunctRect().contains(x, y)) {
				return func;
			}
		}
		return null;
	}
	
	/**
	 * Returns the name of the first node box containing the point, or an empty string when
	 * circular mode is off or nothing is hit.
	 */
	private String getCircularNodeAtLocation(int x, int y) {
		if (bCircularModeinUse) {
			for (UIFunction func : functions) {
				String nodeName = func.searchCircularNodeAt(x,y);
				if (!nodeName.isEmpty()) {
					return nodeName;
				}
			}
		}

		return "";
	}

	/**
	 * The selected function is the one whose core object is the service's active function, so
	 * there is at most one; null when none matches.
	 */
	private UIFunction getSelectedFunction() {
		for (UIFunction func : functions) {
			if (func.isSelected()) {
				return func;
			}
		}
		return null;
	}
	
	/**
	 * Matches by identity on the core function object, which is how a wrapper is found again after
	 * update() rebuilds the list.
	 */
	private UIFunction getFunction(Object corefct) {
		for (UIFunction func : functions) {
			if (func.lpbamFct == corefct) {
				return func;
			}
		}
		return null;
	}

	/**
	 * Dispatches on the event source's type. Configuration events return at once, while the other
	 * source checks run in turn.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
		if (evt.getSource() instanceof LPBAMConfigurationSettings) {
			switch (evt.getPropertyName()) {
			case MulticonfigViewConstant.LPBAM_EVENT_ADD_FUNCTION:
				// The added mode travels in the old value. The function is appended at the end,
				// then moved just after the active one: with the active at position 2 it lands at
				// 3, and with no active function (-1) it stays last.
				if (evt.getOldValue() instanceof Mode) {
					Mode addedMode = (Mode) evt.getOldValue();
					if (lpbam != null) {
						int pos = lpbam.getFunctionPosition(lpbam.getActiveFunction()); //previous 
						
						Object corefct = lpbam.addFunction(addedMode, lpbam.getFunctions().size());
						if (corefct != null) {
							if (pos != -1) lpbam.moveFunction(corefct, pos + 1);
							update();
							// Listeners hear that selection is changing before the new wrapper,
							// found again after the rebuild, becomes active.
							firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_SELECTED_FUNCTION_IS_CHANGING, "Don't care", "Never mind");
							
							UIFunction newFunc = getFunction(corefct);
							newFunc.setSelected(true);
							
							firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_SELECT_FUNCTION, null, null);
						}
					}
				}
				break;
			
			case MulticonfigViewConstant.LPBAM_EVENT_RENAME_CONFIGURATION:
			case MulticonfigViewConstant.LPBAM_EVENT_SELECT_QUEUE:
				update();
				break;
			default:
				break;
			}
			return;
		}
		else if (evt.getSource() instanceof LPBAMFunctionSettings) {
			switch (evt.getPropertyName()) {
			case MulticonfigViewConstant.LPBAM_EVENT_FUNCTION_HIGLIGHTING:
				highlightCurrFunct = (boolean)evt.getNewValue();
				break;
				
			case MulticonfigViewConstant.LPBAM_EVENT_FUNCTION_REPEAT:
				UIFunction selFunc = getSelectedFunction();
				selFunc.setRepeat((boolean)evt.getNewValue());
				// update() would rebuild the UI functions and lose the repeat flag.
				repaint();
				break;
				
			case MulticonfigViewConstant.LPBAM_EVENT_RENAME_FUNCTION:
				update();
				firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_SELECT_FUNCTION, null, null);
				renamingDIalog.setVisible(false);
				break;
			default:
				break;
			}
		}
		if (evt.getSource() instanceof QueueSettingsPanel) {
			switch (evt.getPropertyName()) {
			// bCircularModeinUse still holds the value from before the change here, because
			// update() refreshes it afterwards. Switching on gives the first function with nodes
			// its first node, and switching off writes the empty node to the current start
			// function.
			case MulticonfigViewConstant.LPBAM_EVENT_CIRCULAR_QUEUE:
				if (functions.size() > 0) {
					if(lpbam.getQueueCircularMode(lpbam.getActiveQueue())) {
						for (UIFunction func : functions) {
							if (func.getCircularNodeCount() != 0) {
								setDefaultCircularFunction(func);
								break;
							}
						}
					} else {
						UIFunction functStartingCircularity = getFunctionStartedCircularity();
						functStartingCircularity.resetCircularNode();
					}
				}

				update();
				break;
			default:
				break;
			}
		}
		if(evt.getSource() instanceof  LPBAMQueuesSelection) {
			switch (evt.getPropertyName()) {
			case MulticonfigViewConstant.LPBAM_EVENT_SELECT_QUEUE:
				update();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Counts the boxes whose leading edge is at or before the drop point, minus one if the dragged
	 * box is among them, and moves the function to that index. Boxes at y 40, 112 and 184 with the
	 * first dragged to y 150 give 2 - 1 = 1, so it becomes second. The result always lies between
	 * 0 and the last index, and dropping onto its own place only repaints.
	 */
	private int moveSelectionTo(int dragX, int dragY) {
		boolean insertAfterCurrentFunc = false;

		int pos = 0;
		UIFunction movedFunc = getSelectedFunction();
		for (UIFunction func : functions) {
			if (verticalAligment ? func.getFunctRect() != null && func.getFunctRect().y > dragY : func.getFunctRect() != null && func.getFunctRect().x > dragX) {
				break;
			}
			if (func == movedFunc) {
				insertAfterCurrentFunc = true;
			}
			pos++;
		}
		if (insertAfterCurrentFunc) {
			pos--;
		}
		if (functions.get(pos) == movedFunc) {
			repaint();
			revalidate();
			return pos;
		}
		movedFunc.moveTo(pos);
		// The move happens in the service; update() rebuilds the wrappers in the new order and the
		// project is marked dirty.
		update();
		firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_DIRTY_PROJECT, null, null);
		return pos;
	}
	
	/**
	 * Moves the start of the circular loop to the first node box under the drop point. A node in
	 * another function is set there before the old function is reset; another node in the same
	 * function replaces the old one; a drop outside any node changes nothing.
	 */
	private void setCircularModeOnFunction(int dragX, int dragY) {
		UIFunction newCircularFunct = null;
		String strNewCircularNode = "";
		UIFunction oldCircularFunct = getFunctionStartedCircularity();	
		String strOldCircularMode = oldCircularFunct.getActiveCircularNode() ;
		
		for (UIFunction funct : functions) {
			strNewCircularNode = funct.searchCircularNodeAt(dragX, dragY);
			if (!strNewCircularNode.isEmpty()) {
				newCircularFunct = funct;
				break;
			}
		}
		
		// new Node selected for the circularity in use
		if (newCircularFunct != null) {
			// the function selected is different from the circular one
			if (newCircularFunct != oldCircularFunct) {
				newCircularFunct.setCircularNode(strNewCircularNode);
				oldCircularFunct.resetCircularNode();
			} else {
				 // the node selected in the current function is different from the circular one
				 if (!strNewCircularNode.equals(strOldCircularMode)) {
					 oldCircularFunct.setCircularNode(strNewCircularNode);
				 }
			}
		}
	}
	
	private void setDefaultCircularFunction(UIFunction function) {
		function.setDefaultCircularNode();
	}
	
	/**
	 * Returns the function whose start node is set, or null when the list is empty or circular
	 * mode is off. When none is set, the first function has its first node written to the model
	 * and is returned.
	 */
	private UIFunction getFunctionStartedCircularity() {
		// if queue is in circular mode : return the function started in circular mode
		if (!functions.isEmpty() && bCircularModeinUse) { 
			for (UIFunction funct : functions) {
				if (funct.isStartedCircularMode() ){
					return funct;
				}
			}
			UIFunction firstFunction = functions.get(0);
			setDefaultCircularFunction(firstFunction);
			return firstFunction;
		} 
		return null;
		
	}
	
	/**
	 * Handles presses, releases and the wheel; the press logic runs later on the event thread with
	 * the coordinates captured at the press.
	 */
	public class SynopticMouseListener implements MouseListener, MouseWheelListener {

		@Override
		public void mouseClicked(MouseEvent e) {
			//not used
		}

		@Override
		public void mousePressed(MouseEvent e) {
			final int x = e.getX();
			final int y = e.getY();
			SwingUtilities.invokeLater(new Runnable() 
			{
				public void run() 
				{
					UIFunction funcAtLocation = getFunctionAtLocation(x, y);
					if (funcAtLocation != null) {
						// Pressing the already selected function opens the rename dialog in screen
						// coordinates over its box. If the viewport is narrower than the box, the
						// dialog spans the viewport width with a blue border and 2 extra pixels
						// above and below.
						if (funcAtLocation.isSelected()) {//popup dialog box for renaming
							int x = getLocationOnScreen().x;
							int y = getLocationOnScreen().y;
									
							txtF.setText(funcAtLocation.getFctName());
									
							if (getParentScrollPane().getViewport().getWidth() > funcAtLocation.getFunctRect().width) {
								txtF.setBounds(0, 0, funcAtLocation.getFunctRect().width, funcAtLocation.getFunctRect().height);
								renamingDIalog.setBounds(x + funcAtLocation.getFunctRect().x, y + funcAtLocation.getFunctRect().y, funcAtLocation.getFunctRect().width, funcAtLocation.getFunctRect().height);
								((JPanel) renamingDIalog.getContentPane()).setBorder(null);
							} else {
								txtF.setBounds(0, 0, getParentScrollPane().getViewport().getWidth(), funcAtLocation.getFunctRect().height);
								((JPanel) renamingDIalog.getContentPane()).setBorder(new LineBorder(BLUE, 1));
								renamingDIalog.setBounds(getParentScrollPane().getViewport().getLocationOnScreen().x, y + funcAtLocation.getFunctRect().y - 2, getParentScrollPane().getViewport().getWidth() + 2, funcAtLocation.getFunctRect().height + 4);
							}
									
							popup.hidePopup(); 
							renamingDIalog.setVisible(true);
							txtF.setToolTipText(null);
							txtF.setBackground(null);
							undo = false;
									
							txtF.setHorizontalAlignment(SwingConstants.CENTER);
							modifiedFunc = funcAtLocation;
						} 
								
						// Here x and y are again the press position in panel coordinates. This
						// check runs after the rename branch, so a press on the selected
						// function's delete box closes the dialog it just opened.
						if (funcAtLocation.getDeletionArea().contains(x, y)) {
							renamingDIalog.setVisible(false);
							ILPBAMService lpbam = MxSystem.getMxMcu().getLPBAMService();
							if (lpbam != null) {
								
								// Comparing the queue count before and after removal detects that
								// it changed the number of queues, which is reported as a
								// coupled-queue change.
								int initialQueuesNb = lpbam.getQueues().size();
								
								UIFunction funcSelected = getSelectedFunction(); //before removing the current function
								
								functions.remove(funcAtLocation);
								lpbam.removeFunction(funcAtLocation.lpbamFct);
									
								update();
								// Deleting the selected function, or one when nothing was
								// selected, re-announces the queue; otherwise the surviving
								// selection is re-announced.
								if (funcSelected == null || funcAtLocation == funcSelected) {
									firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_SELECT_QUEUE, "Don't care", "Never mind");
								} else {
									firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_SELECT_FUNCTION, "Don't care", "Never mind");
								}
								
								if (initialQueuesNb != lpbam.getQueues().size())
									firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_COUPLEDQUEUE_CHANGE, "Don't care", "Never mind");
								
								firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_DIRTY_PROJECT, null, null);
								
							}
						} else {
							
							// The changing event carries the clicked function's repeat flag and
							// name before the service's active function changes;
							// setSelected(false) does nothing, because selecting one function
							// replaces the active one.
							firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_SELECTED_FUNCTION_IS_CHANGING, funcAtLocation.shouldRepeat(), funcAtLocation.getName());

							for (UIFunction func : functions) {
								if (func == funcAtLocation) {
									func.setSelected(true);
								} else {
									func.setSelected(false);
								}
							}
							repaint();
							revalidate();
							firePropertyChange(MulticonfigViewConstant.LPBAM_EVENT_SELECT_FUNCTION, funcAtLocation.shouldRepeat(), funcAtLocation.getName());
							txtF.requestFocus();
						}
					}
				}
			}
			);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// A function drop reorders and a circularity drop sets the start node; dragFunctionOn
			// is cleared whether or not a drop happened.
			if (dragFunctionOn) {
				moveSelectionTo(dragX, dragY);
			}
			dragFunctionOn = false;
			if (dragCircularMode) {
				dragCircularMode = false;
				setCircularModeOnFunction(dragX,dragY);
				repaint();
				revalidate();
			}
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			//not used

		}

		@Override
		public void mouseExited(MouseEvent e) {
			//not used

		}

		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			renamingDIalog.setVisible(false);
		}
		
	}
	
	/**
	 * A drag moves a function only if it starts inside the selected function's box, and moves the
	 * circularity arrow only if it starts on the arrowhead. Once set, either flag holds until
	 * release, so later motion outside the box keeps dragging.
	 */
	public class SynopticMouseMotionListener implements MouseMotionListener {

		@Override
		public void mouseDragged(MouseEvent e) {
			renamingDIalog.setVisible(false);
			dragX = e.getX();
			dragY = e.getY();
			showPopup = false;
			UIFunction func = getSelectedFunction();
			if (func != null) {
				if (!dragCircularMode) {
					if(func.getFunctRect() != null && func.getFunctRect().contains(dragX, dragY)) {
						dragFunctionOn = true;
					}
				}
				if (dragFunctionOn) {	
					repaint();
					revalidate();
				}
			}

			// Without circular mode a drag can only move a function.
			if (!bCircularModeinUse) return;
			if (!dragFunctionOn ) {
				if (circularModePolygon != null && circularModePolygon.contains(dragX, dragY)) {
					dragCircularMode = true;
				}
			}
			
			if (dragCircularMode) {
				repaint();
				revalidate();
			}
		}	

		/**
		 * Hover checks go in order: function box (hand cursor, plus the error popup when
		 * disabled), then node box (popup with the node name, plus a hint on the active start
		 * node), then the circularity arrowhead.
		 */
		@Override
		public void mouseMoved(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			showPopup = false;
		
			//info on the function
			UIFunction funct = getFunctionAtLocation(x, y);
			
			if (funct != null) {
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				if (!funct.isEnable()) {
					popupText = funct.getError();
					xPopup = x;
					yPopup = y;
					showPopup = true;
					repaint();
					revalidate();
				}
				return;
			}	
			
			//info on nodes
			if (!getCircularNodeAtLocation(x,y).isEmpty()) {
				popupText = getCircularNodeAtLocation(x,y);
				if (getFunctionStartedCircularity().getActiveCircularNodeRect().contains(x, y)) {
					popupText = popupText + ":<br>Drag the arrow to move<br>circularity on an other node";
				}
				xPopup = x;
				yPopup = y;
				showPopup = true;
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				repaint();
				revalidate();
				return;
			}
			
			//Info on the circularity arrow
			if (circularModePolygon != null) {
				if (circularModePolygon.contains(x, y)) {
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					popupText = "Drag the arrow to move the circularity";
					xPopup = x;
					yPopup = y;
					showPopup = true;
					repaint();
					revalidate();
					return;
				} else {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					return;
				}
			} else {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				return;
			}
		}
	}
	
	/**
	 * Uniquely used by the view. Represents a UIFunction.
	 * The UIFunction can request the model
	 */
	public class UIFunction {

		/**
		 * Wrapper that links one core function object of the service to its screen box, its
		 * circular nodes and its repeat flag.
		 */
		private String name, ipName, fctName;

		private Rectangle functRect;
		
		private boolean repeat;
		
		private Object lpbamFct;
		
		ILPBAMService lpbam;
		
		private Map<String,String> mapNodeNameToNodeId;
		private Map<String,Rectangle> mapNodeNameToNodeRect;
		
		String circularNodeRefpName;
		
		private String error;
		
		/**
		 * name is the IP name with every "LPBAM" removed, a colon and the user name: IP LPBAMABC
		 * with user name Fn gives "ABC:Fn". Nodes come from the matching IP's "CircularNode_"
		 * parameter for this function. Each possible value maps its comment to its value, except
		 * the "DISABLE" one, which is stored under the empty key with no box, so setting the empty
		 * node writes that value.
		 */
		public UIFunction(Object lpbamFunc) {
			lpbamFct = lpbamFunc;
			lpbam = MxSystem.getMxMcu().getLPBAMService();
			this.fctName = lpbam.getFunctionUserName(lpbamFunc);
			this.ipName = lpbam.getFunctionIPName(lpbamFunc);
			this.name = ipName.replaceAll("LPBAM", "") + ":" + fctName;
						
			// Linked maps keep the parameter's value order, which fixes the stacking order of node
			// boxes and which node is the default.
			mapNodeNameToNodeId = new LinkedHashMap<String,String>();
			mapNodeNameToNodeRect = new LinkedHashMap<String,Rectangle>();
			
			circularNodeRefpName = "CircularNode_" + lpbam.getFunctionName(lpbamFunc);
			
			Iterator<IP> iterator = lpbam.getLPBAMIPs().iterator();
			while (iterator.hasNext()) {
				IP iplpbam = iterator.next();
				if (iplpbam.getInstanceName().equals(ipName)) {
					RefParameter circularNodes = iplpbam.getParameter(circularNodeRefpName);
					if (circularNodes != null) {
						for (RefParameter.ParamValue paramv : circularNodes.getPossibleValues()) {
							if (!paramv.getComment().equals("DISABLE")) {
								mapNodeNameToNodeId.put(paramv.getComment(), paramv.getValue());
								mapNodeNameToNodeRect.put(paramv.getComment(), new Rectangle());
							} else {
								mapNodeNameToNodeId.put("", paramv.getValue());
							}
						}
					}
					break;
				}
			}
		}
		
		public void setFctName(String fctName) {
			this.fctName = fctName;
		}
		
		/**
		 * Counts only drawable nodes, so the DISABLE entry is excluded.
		 */
		public int getCircularNodeCount() {
			return mapNodeNameToNodeRect.size();
		}
		
		public String getName() {
			return name;
		}

		public String getIpName() {
			return ipName;
		}

		public Rectangle getFunctRect() {
			return functRect;
		}
		
		public String getFctName() {
			return fctName;
		}
		
		/**
		 * Falls back to the function box when no start node is set.
		 */
		public Rectangle getActiveCircularNodeRect() {
			if (!getActiveCircularNode().isEmpty()) {
				return mapNodeNameToNodeRect.get(getActiveCircularNode());
			}
			return functRect;
		}
		
		/**
		 * 8 by 8 square at the box's top-right corner; it needs a box from a previous paint.
		 */
		public Rectangle getDeletionArea() {
			return new Rectangle(functRect.x+functRect.width-8, functRect.y, 8, 8);
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setIpName(String ipName) {
			this.ipName = ipName;
		}

		public void setFunctRect(Rectangle functRect) {
			this.functRect = functRect;
		}
		
		/**
		 * Only true has an effect, by making this function the service's active function.
		 */
		public void setSelected(boolean state) {
			if (state) lpbam.setActiveFunction(lpbamFct);
		}
	
		/**
		 * Also caches the service error text for the hover popup.
		 */
		public boolean isEnable() {
			boolean err = lpbam.isFunctionEnable(lpbamFct);
			error = lpbam.getError();
			return err;
		}
		
		public String getError() {
			return error;
		}
		
		
		public boolean shouldRepeat() {
			return repeat;
		}
	
		public boolean isSelected() {
			return lpbam.getActiveFunction() == lpbamFct;
		}
		
		private void setRepeat(boolean b) {
			this.repeat = b;
		}
		
		private void moveTo(int pos) {
			lpbam.moveFunction(lpbamFct, pos);
		}

		boolean isStartedCircularMode() {
			String mode = getActiveCircularNode();
			return mode != null && !mode.isEmpty();
		}

		/**
		 * Labels each node with the first four characters of its name, so node names need at least
		 * four characters.
		 */
		private void drawCircularNodesRect(Graphics2D g2d) {
			for (String nodeKey : mapNodeNameToNodeRect.keySet()) {
				Rectangle nodeRect = mapNodeNameToNodeRect.get(nodeKey);
				g2d.drawRect(nodeRect.x, nodeRect.y, nodeRect.width, nodeRect.height);
				String nodeName = nodeKey.substring(0, 4);
				g2d.drawString(nodeName, nodeRect.x + 3 , nodeRect.y + nodeRect.height / 2 + font.getSize()/2 );
			}
		}

		/**
		 * Centres the box in the outer panel using its width from getSize(). In circular mode a
		 * function with nodes is one text line high per node: font 12 with 3 nodes gives 3 * 22 =
		 * 66. Node boxes are stacked to the left of the box in map order; with circular mode off
		 * they share the 22-pixel height, about 7 each for 3 nodes.
		 */
		private Rectangle computeRectangle(Graphics2D g2d, int yPos) {
			
			int funcNameLength = g2d.getFontMetrics(font).stringWidth(getName());
			int textPos = (getSize().width- funcNameLength) / 2;
			
			int recHeight= 0;
			if (bCircularModeinUse) {
				if (getCircularNodeCount() == 0) {
					recHeight = font.getSize() + 10;
					
				} else {
					recHeight = (font.getSize() + 10) * getCircularNodeCount();
				}
			} else {
				recHeight = font.getSize() + 10;
			}
			
			functRect = new Rectangle(textPos - 10, yPos, funcNameLength + 20, recHeight);
			
			
			if (getCircularNodeCount()> 0) {
				int nodeRectHeight = recHeight/getCircularNodeCount();
				int count = 0;
				for (String nodeKey : mapNodeNameToNodeRect.keySet()) {
					final Rectangle nodeRect = new Rectangle( functRect.x - WIDTH_NODE_RECT, functRect.y + count * nodeRectHeight,WIDTH_NODE_RECT,nodeRectHeight);
					mapNodeNameToNodeRect.put(nodeKey, nodeRect);
					count ++;
				}
			}
			
			return functRect;
		}

		/**
		 * Fills the first node box containing the point in light grey and returns it, leaving that
		 * colour set on the graphics; null when none matches.
		 */
		private Rectangle dragCircularitySelection(Graphics2D g2d, int dragX, int dragY) {
			for (String nodeKey : mapNodeNameToNodeRect.keySet()) {
				Rectangle nodeRect = mapNodeNameToNodeRect.get(nodeKey);
				if (nodeRect.contains(dragX, dragY)) {
		 			g2d.setColor(STGraphicChart.VeryLightGray.getColor());
					g2d.fillRect(nodeRect.x, nodeRect.y, nodeRect.width, nodeRect.height);
					return nodeRect;
				}
			}
			return null;
		}

		/**
		 * Returns the key of the first node box containing the point, or an empty string.
		 */
		private String searchCircularNodeAt(int dragX, int dragY) {
			for (String nodeKey : mapNodeNameToNodeRect.keySet()) {
				Rectangle nodeRect = mapNodeNameToNodeRect.get(nodeKey);
				if (nodeRect.contains(dragX, dragY)) {			
					return nodeKey;
				}
			}
			return "";
		}

		/**
		 * The start node is cached in the function's private data in the service. When nothing is
		 * cached, the IP parameter is read with this function temporarily active: a missing value
		 * or "__NULL" caches the empty string, otherwise the node key with the matching value is
		 * cached. On that first call the raw display value is returned, while later calls return
		 * the cached key. The previous active function is restored only when the IP is found.
		 */
		private String getActiveCircularNode() {
			// get the value in the function data
			String strCircularityNode = (String) lpbam.getFunctionPrivateData(lpbamFct);
			if (strCircularityNode == null) {
				// this function was not selected yet, just check its coreapi its sync with
				// model!
				Object currentFct = lpbam.getActiveFunction();
				lpbam.setActiveFunction(lpbamFct, false);
				IP lpbamIP = MxSystem.getMxMcu().getIP(ipName);
				if (lpbamIP != null) {
					RefParameter circularNodes = lpbamIP.getParameter(circularNodeRefpName);
	
					String value = null;
					if (circularNodes != null) {
						value = lpbamIP.getParameterDisplayValue(circularNodes);
					}
					if (value == null || value.equals("__NULL")) {
						strCircularityNode = "";
						lpbam.setFunctionPrivateData(lpbamFct, "");
					} else {
						for (String nodeKey : mapNodeNameToNodeId.keySet()) {
							if (mapNodeNameToNodeId.get(nodeKey).equals(value)) {
								lpbam.setFunctionPrivateData(lpbamFct, nodeKey);
								break;
							}
						}		
						strCircularityNode = value;
					}
					lpbam.setActiveFunction(currentFct, false);
				}
			}
			return strCircularityNode;
		}

		/**
		 * Writes the parameter value for the node key with this function temporarily active,
		 * caches the key, then restores the previous active function; the empty key writes the
		 * DISABLE value.
		 */
		private void setCircularNode(String strNewCircularNode) {
			Object currentFct = lpbam.getActiveFunction();
			lpbam.setActiveFunction(lpbamFct, false);
			IP lpbamIP = MxSystem.getMxMcu().getIP(ipName);
			if (lpbamIP != null) {
				lpbamIP.setParameterValue(circularNodeRefpName, mapNodeNameToNodeId.get(strNewCircularNode) );
			}
			lpbam.setFunctionPrivateData(lpbamFct, strNewCircularNode);
			lpbam.setActiveFunction(currentFct);
			
		}

		private void resetCircularNode() {
			setCircularNode("");
		}

		/**
		 * Chooses the first node in parameter order and does nothing for a function without nodes.
		 */
		private void setDefaultCircularNode() {
			Iterator<String> iterator = mapNodeNameToNodeRect.keySet().iterator();
			if (iterator.hasNext()) {
				String nodeKey = iterator.next();
				setCircularNode(nodeKey);
			}
		}

	}
}
