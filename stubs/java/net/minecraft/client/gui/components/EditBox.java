// Stand-in for Minecraft's EditBox: a one-line text field. While focused and editable it takes typed characters
// at its cursor (up to its maximum length) and Backspace/Delete/arrow/Home/End keys; every change of the value
// is reported to its responder. Shows its hint while empty and unfocused.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean isEditable = true;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setHint(Component hint) { this.hint = hint; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setEditable(boolean editable) { this.isEditable = editable; }

    public void setTextColorUneditable(int color) { this.textColorUneditable = color; }

    public String getValue() { return value; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursorPos = Math.min(cursorPos, value.length());
            onValueChange(value);
        }
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange(value);
    }

    /** Puts text at the cursor, as much of it as the maximum length leaves room for. */
    private void insertText(String text) {
        String allowed = text.chars().filter(EditBox::isAllowedCharacter)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        int room = maxLength - value.length();
        if (room <= 0 || allowed.isEmpty()) return;
        if (allowed.length() > room) allowed = allowed.substring(0, room);
        value = value.substring(0, cursorPos) + allowed + value.substring(cursorPos);
        cursorPos += allowed.length();
        onValueChange(value);
    }

    private void deleteChars(int offset) {
        int from = Math.min(cursorPos, cursorPos + offset);
        int to = Math.max(cursorPos, cursorPos + offset);
        if (from < 0 || to > value.length() || from == to) return;
        value = value.substring(0, from) + value.substring(to);
        cursorPos = from;
        onValueChange(value);
    }

    private void onValueChange(String newValue) {
        if (responder != null) responder.accept(newValue);
    }

    private boolean canConsumeInput() {
        return visible && isFocused() && isEditable;
    }

    /** Control characters, the section sign and DEL are not typed into text fields. */
    private static boolean isAllowedCharacter(int c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || !isAllowedCharacter(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Modifiers are ignored here, whereas Minecraft's box also selects with Shift, moves and
        // deletes by word with Ctrl, and takes select-all, copy, cut and paste shortcuts.
        switch (keyCode) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case 263 -> cursorPos = Math.max(0, cursorPos - 1);
            case 268 -> cursorPos = 0;
            case 269 -> cursorPos = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Assumes every character is Font.CHAR_WIDTH wide and the text is not scrolled, whereas
        // Minecraft measures the shown text with the font from its display offset.
        int column = (int) Math.max(0, (mouseX - getX() - 4) / Font.CHAR_WIDTH);
        cursorPos = Math.min(value.length(), column);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX() - 1, getY() - 1, getX() + getWidth() + 1, getY() + getHeight() + 1,
                isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF000000);
        int textY = getY() + (getHeight() - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, hint, getX() + 4, textY, 0xFF707070);
        } else {
            // Always shows the start of the value and draws no cursor or selection, whereas
            // Minecraft's box scrolls to keep the cursor in view and blinks a cursor while
            // focused.
            String shown = font.plainSubstrByWidth(value, getWidth() - 8);
            graphics.drawString(font, shown, getX() + 4, textY, 0xFF000000 | (isEditable ? textColor : textColorUneditable));
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", getValue()));
    }
}
