/*
 * Presents a read-only, scrollable guide to co-op rewards opened from the setup screen, and
 * returns to that screen on close. init sizes the panel, rebuilds the text through buildGuide into
 * lines with y offsets relative to the content top, and derives maxScroll from the total height.
 * render shifts every line up by scroll and clips it to the content area, and the scrollbar, mouse
 * wheel and keys all change scroll within 0..maxScroll. The session id is taken from the parent,
 * so this screen reports the same session.
 */
package com.dorribex.cobblecoop.client;

import com.dorribex.cobblecoop.rewards.RewardTier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

final class RewardGuideScreen extends CoopScreen implements CoopSessionScreen {
    private static final ResourceLocation SCROLL_BG =
            ResourceLocation.withDefaultNamespace("widget/scroller_background");
    private static final ResourceLocation SCROLLER =
            ResourceLocation.withDefaultNamespace("widget/scroller");
    private static final int TARGET_PANEL_WIDTH = 420;
    private static final int TARGET_PANEL_HEIGHT = 300;
    /**
     * Heights of the panel's header and footer bands, used to frame the content area and to place
     * the close button inside the footer.
     */
    private static final int HEADER = 38;
    private static final int FOOTER = 42;
    private static final int CONTENT_LEFT = 20;
    /**
     * The right margin is wider than the left to leave room for the scrollbar, which sits 26 px in
     * from the panel's right edge.
     */
    private static final int CONTENT_RIGHT = 36;

    private final SetupScreen parent;
    private final long sessionId;
    /**
     * Each entry is one wrapped display line whose y is measured from contentTop before scrolling.
     */
    private final List<GuideLine> lines = new ArrayList<>();
    private int panelX, panelY, panelW, panelH, contentTop, contentBottom;
    private int contentHeight, scroll, maxScroll;
    private boolean dragging;
    /**
     * The distance from the thumb's top to the grab point, kept during a drag so the thumb does
     * not jump under the cursor.
     */
    private double dragOffset;

    RewardGuideScreen(SetupScreen parent) {
        super(Component.translatable("cobblecoop.reward.guide.title"));
        this.parent = parent;
        this.sessionId = parent.cobblecoop$sessionId();
    }

    @Override
    protected void init() {
        panelW = Math.min(TARGET_PANEL_WIDTH, width - 16);
        panelH = Math.min(TARGET_PANEL_HEIGHT, height - 16);
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        contentTop = panelY + HEADER + 7;
        contentBottom = panelY + panelH - FOOTER - 5;
        buildGuide();
        // For a full 300-high panel the track runs from panelY+45 to panelY+253, which is 208 px;
        // 500 px of content then gives maxScroll = 292, and content that fits gives 0.
        maxScroll = Math.max(0, contentHeight - (contentBottom - contentTop));
        // init rebuilds the layout each time it runs, so an existing scroll position is kept but
        // pulled back into range if the content got shorter.
        scroll = Mth.clamp(scroll, 0, maxScroll);
        int closeWidth = Math.min(90, panelW - 28), closeY = panelY + panelH - FOOTER + 11;
        addRenderableWidget(Button.builder(Component.translatable("cobblecoop.reward.guide.close"), b -> onClose())
                .bounds(panelX + (panelW - closeWidth) / 2, closeY, closeWidth, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0x99000000);
        CoopUi.renderPanel(graphics, panelX, panelY, panelW, panelH, HEADER, FOOTER);
        int titleWidth = Math.min(panelW - 40, font.width(title) + 24);
        CoopUi.renderTitleBar(graphics, panelX + (panelW - titleWidth) / 2, panelY + 9, titleWidth, 18);
        graphics.drawCenteredString(font, title, width / 2, panelY + 14, 0xFFFFFFFF);

        int contentLeft = panelX + CONTENT_LEFT, contentRight = panelX + panelW - CONTENT_RIGHT;
        // The clip ends 4 px before the scrollbar, so wrapped text can never draw over the bar.
        graphics.enableScissor(contentLeft - 4, contentTop, scrollX() - 4, contentBottom);
        for (GuideLine line : lines) {
            int y = contentTop + line.y - scroll;
            // Lines entirely above or below the visible area are skipped; partly visible ones are
            // drawn and trimmed by the scissor.
            if (y + font.lineHeight > contentTop && y < contentBottom) {
                if (line.kind == LineKind.HEADING) {
                    int width = Math.min(contentRight - contentLeft + 8,
                            font.width(line.text) + 16);
                    CoopUi.renderSectionBar(graphics, contentLeft - 4, y - 3, width,
                            font.lineHeight + 6);
                }
                // Headings use a fixed 4 px inset to sit inside their section bar; other kinds use
                // their own indent.
                graphics.drawString(font, line.text, contentLeft + (line.kind == LineKind.HEADING
                                ? 4 : line.indent), y, line.kind.color, false);
            }
        }
        graphics.disableScissor();
        renderScrollBar(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && maxScroll > 0 && mouseX >= scrollX() - 2 && mouseX <= scrollX() + 8
                && mouseY >= contentTop && mouseY <= contentBottom) {
            int y = thumbY(), h = thumbHeight();
            // Grabbing the thumb keeps the cursor's offset within it; clicking elsewhere on the
            // track centres the thumb on the cursor and jumps there at once.
            dragOffset = mouseY >= y && mouseY <= y + h ? mouseY - y : h / 2.0;
            dragging = true;
            scrollFromThumb(mouseY - dragOffset);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button == 0 && dragging) {
            scrollFromThumb(mouseY - dragOffset);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (mouseX >= panelX && mouseX <= panelX + panelW
                && mouseY >= contentTop && mouseY <= contentBottom) {
            // Each wheel notch moves a fixed 22 px whatever its magnitude, and only when the
            // cursor is over the content rows of the panel.
            scroll = Mth.clamp(scroll - (int) Math.signum(deltaY) * 22, 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Keys 264 and 267 scroll down by 12 and 72 px; keys 265 and 266 scroll up by the same
        // amounts.
        if (key == 264 || key == 267) {
            scroll = Mth.clamp(scroll + (key == 264 ? 12 : 72), 0, maxScroll);
            return true;
        }
        if (key == 265 || key == 266) {
            scroll = Mth.clamp(scroll - (key == 265 ? 12 : 72), 0, maxScroll);
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override public void onClose() {
        // Closing returns to the setup screen that opened the guide rather than leaving the menu.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override public long cobblecoop$sessionId() { return sessionId; }
    @Override public boolean isPauseScreen() { return false; }

    private void buildGuide() {
        lines.clear();
        // The wrap width excludes both margins; y accumulates the content height as each block
        // appends its lines.
        int width = panelW - CONTENT_LEFT - CONTENT_RIGHT, y = 0;
        y = addText(y, width, "cobblecoop.reward.guide.subtitle", LineKind.INTRO, 0);
        y = addSection(y, width, "challenge");
        y = addSection(y, width, "levels");
        y = addTip(y, width, "cobblecoop.reward.guide.levels.tip");
        // The extra 7 px separates the rarity text from the row of tier names.
        y = addSection(y, width, "rarity") + 7;
        y = addTiers(y, width);
        y = addTip(y, width, "cobblecoop.reward.guide.rarity.tip");
        y = addSection(y, width, "pity");
        y = addTip(y, width, "cobblecoop.reward.guide.pity.tip");
        y = addSection(y, width, "protection");
        y = addSection(y, width, "bags");
        y = addTip(y, width, "cobblecoop.reward.guide.bags.tip") + 10;
        y = addText(y, width, "cobblecoop.reward.guide.footer", LineKind.FOOTER, 0);
        // The final y plus 6 px of padding becomes the scrollable height that maxScroll and the
        // thumb size are based on.
        contentHeight = y + 6;
    }

    private int addSection(int y, int width, String key) {
        // A section is 13 px of space, a bold heading, 7 px more, and then the body indented by 2
        // px.
        y = addText(y + 13, width, "cobblecoop.reward.guide." + key, LineKind.HEADING, 0) + 7;
        return addText(y, width, "cobblecoop.reward.guide." + key + ".body", LineKind.TEXT, 2);
    }

    private int addTip(int y, int width, String key) {
        // Tips are indented 10 px and wrapped 12 px narrower, so they read as asides under the
        // preceding section.
        return addText(y + 8, width - 12, key, LineKind.TIP, 10);
    }

    private int addTiers(int y, int width) {
        Component line = Component.empty();
        for (RewardTier tier : RewardTier.values()) {
            // Each tier other than COMMON is preceded by a grey " | ", and each name is coloured
            // by tierColor; the whole row then wraps like any other text.
            if (tier != RewardTier.COMMON) line = line.copy().append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY));
            line = line.copy().append(Component.translatable("cobblecoop.reward.preview.tier."
                    + tier.serializedName()).withStyle(tierColor(tier)));
        }
        for (FormattedCharSequence part : font.split(line, width - 20)) {
            lines.add(new GuideLine(part, 10, y, LineKind.TIERS));
            y += 12;
        }
        return y + 4;
    }

    private int addText(int y, int width, String key, LineKind kind, int indent) {
        Component text = Component.translatable(key);
        // Only headings and tips get distinct styling; intro, footer and body text are all grey.
        Component styled = kind == LineKind.HEADING
                ? text.copy().withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD)
                : kind == LineKind.TIP
                ? Component.literal("\u2022 ").withStyle(ChatFormatting.AQUA)
                .append(text.copy().withStyle(s -> s.withColor(0x7FB8B8)))
                : kind == LineKind.INTRO ? text.copy().withStyle(ChatFormatting.GRAY)
                : kind == LineKind.FOOTER ? text.copy().withStyle(ChatFormatting.GRAY)
                : text.copy().withStyle(ChatFormatting.GRAY);
        // The wrap width never drops below 20 px, so a very narrow panel still produces lines.
        // Each wrapped line advances y by 12 px.
        for (FormattedCharSequence part : font.split(styled, Math.max(20, width - indent))) {
            lines.add(new GuideLine(part, indent, y, kind));
            y += 12;
        }
        return y;
    }

    private void renderScrollBar(GuiGraphics graphics) {
        if (maxScroll <= 0) return;
        int x = scrollX();
        graphics.blitSprite(SCROLL_BG, x, contentTop, 6, contentBottom - contentTop);
        graphics.blitSprite(SCROLLER, x, thumbY(), 6, thumbHeight());
    }

    private int scrollX() {
        return panelX + panelW - 26;
    }

    private int thumbHeight() {
        int track = contentBottom - contentTop;
        // The thumb is the visible fraction of the track, with a minimum of 18 px: a 208 px track
        // over 500 px of content gives 208*208/500 = 86. Content that fits gives a thumb as tall
        // as the track.
        return Math.max(18, track * track / Math.max(track, contentHeight));
    }

    private int thumbY() {
        int free = contentBottom - contentTop - thumbHeight();
        // The thumb is placed in proportion to scroll over the free track: with 122 free pixels
        // and scroll 146 of 292 it sits 61 px down. This is only reached when maxScroll is above
        // 0, through renderScrollBar's early return or the guard in mouseClicked.
        return contentTop + Math.round((float) free * scroll / maxScroll);
    }

    private void scrollFromThumb(double y) {
        int free = contentBottom - contentTop - thumbHeight();
        // When the thumb fills the track there is nothing to map, so scroll is reset to the top.
        if (free <= 0) { scroll = 0; return; }
        // This inverts thumbY: the thumb's top is clamped to the free track and scaled to
        // 0..maxScroll.
        scroll = Mth.clamp((int) Math.round(Mth.clamp(y - contentTop, 0.0, free) * maxScroll / free),
                0, maxScroll);
    }

    private static ChatFormatting tierColor(RewardTier tier) {
        // As a switch expression it must cover every RewardTier constant.
        return switch (tier) {
            case COMMON -> ChatFormatting.WHITE;
            case UNCOMMON -> ChatFormatting.GREEN;
            case RARE -> ChatFormatting.AQUA;
            case EPIC -> ChatFormatting.LIGHT_PURPLE;
            case LEGENDARY -> ChatFormatting.GOLD;
        };
    }

    /**
     * Each kind carries the colour passed to drawString for its lines.
     */
    private enum LineKind {
        HEADING(0xFFFFFFFF), TEXT(0xFFDDDDDD), TIP(0xFF7FB8B8),
        TIERS(0xFFFFFFFF), INTRO(0xFFAAAAAA), FOOTER(0xFFAAAAAA);
        private final int color;
        LineKind(int color) { this.color = color; }
    }

    private record GuideLine(FormattedCharSequence text, int indent, int y, LineKind kind) {}
}
