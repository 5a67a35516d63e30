/*
 * Runs the client-side setup of a co-op battle session as four tabs: battle mode with an optional
 * second trainer, team size, handicaps, and partner. The choices live in boss, size and handicaps,
 * and step picks the tab. Any change that alters which widgets exist calls rebuildWidgets, which
 * reruns init to redo the layout and the widgets. Inviting a partner sends one SetupChoicePayload;
 * handleSetupResult then either opens the waiting screen or sends the user to the tab of the
 * rejected field. Closing the screen sends a cancel unless the invite succeeded, a presets or
 * guide screen is opening, or the session is a preview.
 */
package com.dorribex.cobblecoop.client;

import com.dorribex.cobblecoop.core.model.HandicapPolicy;
import com.dorribex.cobblecoop.core.model.HandicapSettings;
import com.dorribex.cobblecoop.net.CancelSessionPayload;
import com.dorribex.cobblecoop.net.OpenSetupPayload;
import com.dorribex.cobblecoop.net.SetupChoicePayload;
import com.dorribex.cobblecoop.platform.CoopClientPlatforms;
import com.dorribex.cobblecoop.rewards.RewardPreviewPolicy;
import com.dorribex.cobblecoop.rewards.RewardTier;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Implements CoopSessionScreen through cobblecoop$sessionId, which returns the session this screen
 * was opened for; the same id goes into every payload the screen sends.
 */
public class SetupScreen extends CoopScreen implements CoopSessionScreen {
   private static final int TARGET_PANEL_W = 328;
   private static final int PRESET_MENU_W = 164;
   private static final int PRESET_MENU_H = 48;
   private static final int PRESET_MENU_GAP = 6;
   /**
    * Body heights per step: MODE_PANEL_H for step 0, HANDICAP_PANEL_H for step 2, PARTNER_PANEL_H
    * for step 3, and this compact height for step 1. init still caps each of them at the screen
    * height minus 68.
    */
   private static final int COMPACT_PANEL_H = 172;
   private static final int MODE_PANEL_H = 218;
   private static final int HANDICAP_PANEL_H = 262;
   /**
    * The info side panel appears only when at least HANDICAP_INFO_MIN_W pixels remain right of the
    * main panel after the gap, and it is never wider than HANDICAP_INFO_MAX_W. Its text starts
    * HANDICAP_INFO_CONTENT_TOP below the panel top and stops HANDICAP_INFO_BOTTOM_PADDING above
    * its bottom.
    */
   private static final int HANDICAP_INFO_GAP = 8;
   private static final int HANDICAP_INFO_MIN_W = 166;
   private static final int HANDICAP_INFO_MAX_W = 220;
   private static final int HANDICAP_INFO_PADDING = 14;
   private static final int HANDICAP_INFO_CONTENT_TOP = 32;
   private static final int HANDICAP_INFO_BOTTOM_PADDING = 22;
   private static final int HANDICAP_INFO_MORE_SIZE = 24;
   /**
    * Info panel timing: the more-indicator toggles every 400 ms, and auto-scroll waits 650 ms
    * after the hover starts, then advances one pixel per 24 ms.
    */
   private static final long HANDICAP_INFO_MORE_BLINK_MS = 400L;
   private static final long HANDICAP_INFO_SCROLL_DELAY_MS = 650L;
   private static final long HANDICAP_INFO_SCROLL_MS_PER_PIXEL = 24L;
   /**
    * Reward forecast sizing. On the handicap tab the main panel shrinks so that at least
    * REWARD_FORECAST_MIN_W fits beside it, but only when the panel can stay at least
    * HANDICAP_PANEL_MIN_W wide.
    */
   private static final int REWARD_FORECAST_GAP = 8;
   private static final int REWARD_FORECAST_MIN_W = 158;
   private static final int REWARD_FORECAST_MAX_W = 190;
   private static final int REWARD_FORECAST_H = 160;
   private static final int HANDICAP_PANEL_MIN_W = 276;
   private static final ResourceLocation HANDICAP_INFO_MORE = ResourceLocation.fromNamespaceAndPath(
      "cobblecoop", "handicaps/sign/menu_sign_more"
   );
   private static final int PARTNER_PANEL_H = 224;
   /**
    * Cycle orders for the two generation handicaps, where 0 shows as off. The exact-generation
    * list reaches 9 and the through-generation list stops at 8; cycle wraps the last value back to
    * 0.
    */
   private static final List<Integer> EXACT_GENERATIONS = List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
   private static final List<Integer> THROUGH_GENERATIONS = List.of(0, 1, 2, 3, 4, 5, 6, 7, 8);
   /**
    * Session data passed in by the opener. trainers holds the choices for a second trainer in
    * multi mode, and players are the invite candidates shown on the partner tab.
    */
   private final long sessionId;
   private final String trainerName;
   private final int inviteRange;
   private final boolean forceBattleAllowed;
   private final List<OpenSetupPayload.Entry> players;
   private final List<OpenSetupPayload.TrainerEntry> trainers;
   private final HandicapPolicy handicapPolicy;
   private final RewardPreviewPolicy rewardPreview;
   /**
    * Current selection, defaulting to boss mode, size 3 and the policy's default handicaps. The
    * constructor, applyStoredSelection and clearSetupSelection overwrite all three together.
    */
   private boolean boss = true;
   /**
    * Index into trainers; cycleTrainer wraps it and selectedTrainer clamps it.
    */
   private int selectedTrainerIndex;
   /**
    * Set while a SetupChoicePayload is waiting for its answer, and invite ignores further clicks
    * until a rejection clears it. pendingPartner keeps who was invited, so an acceptance can open
    * the waiting screen with that name.
    */
   private boolean setupRequestPending;
   private OpenSetupPayload.Entry pendingPartner;
   @Nullable
   private Component setupError;
   @Nullable
   private String invalidField;
   private int size = 3;
   private HandicapSettings handicaps;
   /**
    * Active tab: 0 is mode, 1 size, 2 handicaps and 3 partner; init and render both branch on it.
    */
   private int step;
   /**
    * Once true, removed no longer sends a cancel, because the session continues on the waiting
    * screen.
    */
   private boolean submitted;
   /**
    * Layout values are recomputed by every init and read by render, mouseClicked and the hover
    * tests, so they only hold once the screen has been initialised.
    */
   private int panelX;
   private int panelY;
   private int panelW;
   private int panelH;
   private int tabY;
   private int contentY;
   @Nullable
   private HandicapListWidget handicapList;
   @Nullable
   private EditBox handicapSearchBox;
   /**
    * Search text kept outside the edit box so the query survives rebuildWidgets. It is cleared
    * whenever an invalid handicap must be shown, so the flagged row is not filtered away.
    */
   private String handicapSearch = "";
   private boolean handicapInfoSidePanel;
   private boolean handicapInfoOnRight;
   private int handicapInfoX;
   private int handicapInfoY;
   private int handicapInfoW;
   private int handicapInfoH;
   private int handicapInfoScroll;
   private int handicapInfoMaxScroll;
   /**
    * Time the current info panel hover began, or -1 when no hover is being timed;
    * updateHandicapInfoAutoScroll starts the clock on its first hovered frame.
    */
   private long handicapInfoHoverStartedAt = -1L;
   @Nullable
   private HandicapListWidget.HoveredInfo activeHandicapInfo;
   private boolean rewardForecastSidePanel;
   private int rewardForecastX;
   private int rewardForecastY;
   private int rewardForecastW;
   /**
    * Set just before switching to the presets or reward guide screen so that removed does not
    * cancel the session; init clears it again.
    */
   private boolean openingGuide;

   /**
    * Null trainers or policies fall back to an empty list, HandicapPolicy.DEFAULT and a default
    * preview policy, so later code does not null-check them. The last remembered selection, if
    * any, replaces the defaults and is validated at once. An invalid one sets invalidField, an
    * error and the step, so the first init opens on the tab that needs attention.
    */
   public SetupScreen(
      long sessionId,
      String trainerName,
      int inviteRange,
      boolean forceBattleAllowed,
      List<OpenSetupPayload.Entry> players,
      List<OpenSetupPayload.TrainerEntry> trainers,
      HandicapPolicy handicapPolicy,
      RewardPreviewPolicy rewardPreview
   ) {
      super(Component.translatable("cobblecoop.screen.setup"));
      this.sessionId = sessionId;
      this.trainerName = trainerName;
      this.inviteRange = inviteRange;
      this.forceBattleAllowed = forceBattleAllowed;
      this.players = players;
      // Copied so the index arithmetic in selectedTrainer and cycleTrainer works on a list whose
      // size cannot change later.
      this.trainers = trainers == null ? List.of() : List.copyOf(trainers);
      this.handicapPolicy = handicapPolicy == null ? HandicapPolicy.DEFAULT : handicapPolicy;
      this.rewardPreview = rewardPreview == null ? RewardPreviewPolicy.defaults(50) : rewardPreview;
      // Handicaps are set from the policy before the stored selection is read, so they hold valid
      // values even when nothing was remembered.
      this.handicaps = this.handicapPolicy.defaults();
      BattleSetupPreferences.lastSelection()
         .ifPresent(
            selection -> {
               this.boss = selection.boss();
               this.size = selection.size();
               this.handicaps = selection.handicaps();
               this.markInvalidSelection(this.validateStoredSelection(selection));
            }
         );
   }

   /**
    * Runs on first display and on every rebuildWidgets. It resets the per-layout state, computes
    * the panel geometry from the current width, height and step, and then adds only the active
    * tab's widgets plus the presets button.
    */
   @Override
   protected void init() {
      // Cleared so that, once this screen is showing again after presets or the guide, closing it
      // cancels the session as usual.
      this.openingGuide = false;
      // Body height follows the step; the size step uses the compact height.
      int bodyHeight = this.step == 0 ? MODE_PANEL_H : (this.step == 2 ? HANDICAP_PANEL_H : (this.step == 3 ? PARTNER_PANEL_H : COMPACT_PANEL_H));
      this.panelW = Math.min(TARGET_PANEL_W, this.width - 12);
      int availableW = this.width - 12;
      // Example at width 520 on the handicap tab with the preview on: the 508 available pixels are
      // at least 276+8+158, so panelW becomes min(328, 508-8-158=342), which is 328.
      if (this.step == 2 && this.rewardPreview.enabled() && availableW >= HANDICAP_PANEL_MIN_W + REWARD_FORECAST_GAP + REWARD_FORECAST_MIN_W) {
         this.panelW = Math.min(this.panelW, availableW - REWARD_FORECAST_GAP - REWARD_FORECAST_MIN_W);
      }

      this.panelH = Math.min(bodyHeight, this.height - 68);
      this.rewardForecastSidePanel = false;
      this.rewardForecastW = 0;
      // Continuing that example, the side space is 520-12-328-8=172, so the forecast is 172 wide.
      // When the side space is under REWARD_FORECAST_MIN_W, no forecast is shown and the panel
      // stays centred.
      if (this.step == 2 && this.rewardPreview.enabled()) {
         int sideSpace = this.width - 12 - this.panelW - REWARD_FORECAST_GAP;
         if (sideSpace >= REWARD_FORECAST_MIN_W) {
            this.rewardForecastSidePanel = true;
            this.rewardForecastW = Math.min(REWARD_FORECAST_MAX_W, sideSpace);
            int groupW = this.panelW + REWARD_FORECAST_GAP + this.rewardForecastW;
            int centeredPanelX = (this.width - this.panelW) / 2;
            // The centred position is kept only if the space left of it, less 14, fits the wider
            // of the forecast and HANDICAP_INFO_MIN_W. Otherwise the panel and forecast are
            // centred as a group, forecast on the left. In the example, 96-14=82 is under 172, so
            // panelX becomes (520-508)/2+172+8=186.
            boolean centerIsClear = centeredPanelX - 6 - 8 >= Math.max(this.rewardForecastW, HANDICAP_INFO_MIN_W);
            this.panelX = centerIsClear ? centeredPanelX : (this.width - groupW) / 2 + this.rewardForecastW + REWARD_FORECAST_GAP;
         } else {
            this.panelX = (this.width - this.panelW) / 2;
         }
      } else {
         this.panelX = (this.width - this.panelW) / 2;
      }

      // Centres the panel in the height left after reserving room for the presets box above it,
      // but never places it above y 58. Example: height 300 on the mode tab gives panelH 218 and
      // (300-218+48+6)/2=68, so the presets box sits at 68-48-6=14.
      this.panelY = Math.max(58, (this.height - this.panelH + PRESET_MENU_H + PRESET_MENU_GAP) / 2);
      this.tabY = this.panelY + 31;
      this.contentY = this.panelY + 70;
      // Derived even when no forecast is shown; with rewardForecastW at 0 it is just the panel x
      // minus the gap, and nothing is drawn there.
      this.rewardForecastX = this.panelX - REWARD_FORECAST_GAP - this.rewardForecastW;
      this.rewardForecastY = this.contentY - 5;
      // Reset here and set again only by initHandicapStep, so other tabs never draw or hover-test
      // a stale info panel.
      this.handicapInfoSidePanel = false;
      if (this.step == 0) {
         this.initModeStep();
      } else if (this.step == 1) {
         this.initSizeStep();
      } else if (this.step == 2) {
         this.initHandicapStep();
      } else {
         this.initPartnerStep();
      }

      this.initQuickActions();
   }

   /**
    * Presets button centred in the small box that renderPresetMenuPanel draws above the main
    * panel, using the same presetMenuX and presetMenuY.
    */
   private void initQuickActions() {
      int menuX = this.presetMenuX();
      int menuY = this.presetMenuY();
      this.addRenderableWidget(
         Button.builder(Component.translatable("cobblecoop.presets.button"), button -> this.openPresets())
            .bounds(menuX + 16, menuY + 14, 132, 20)
            .tooltip(Tooltip.create(Component.translatable("cobblecoop.presets.button.tip")))
            .build()
      );
   }

   private int presetMenuX() {
      return this.panelX + (this.panelW - PRESET_MENU_W) / 2;
   }

   private int presetMenuY() {
      return this.panelY - PRESET_MENU_H - PRESET_MENU_GAP;
   }

   private void renderPresetMenuPanel(GuiGraphics graphics) {
      CoopUi.renderPanel(graphics, this.presetMenuX(), this.presetMenuY(), PRESET_MENU_W, PRESET_MENU_H, 0, 0);
   }

   /**
    * Two option cards side by side; with panelW 328 each is (328-36)/2=146 wide. The cards read
    * their selection through suppliers, so the highlight follows boss on its own. A mode change
    * still rebuilds, because it adds or removes the trainer selector.
    */
   private void initModeStep() {
      int cardW = (this.panelW - 28 - 8) / 2;
      this.addRenderableWidget(
         new OptionCard(
            this.panelX + 14,
            this.contentY,
            cardW,
            64,
            Component.translatable("cobblecoop.mode.boss"),
            Component.translatable("cobblecoop.setup.boss_tip", this.trainerName),
            () -> this.selectMode(true),
            () -> this.boss
         )
      );
      this.addRenderableWidget(
         new OptionCard(
            this.panelX + 14 + cardW + 8,
            this.contentY,
            cardW,
            64,
            Component.translatable("cobblecoop.mode.multi"),
            Component.translatable("cobblecoop.setup.multi_tip", this.trainerName),
            () -> this.selectMode(false),
            () -> !this.boss
         )
      );
      // The trainer selector appears only in multi mode with at least one trainer, which also
      // meets selectedTrainer's need for a non-empty list. Its centre button and right arrow step
      // forward, the left arrow steps back, and an unselectable trainer shows its reason text.
      if (!this.boss && !this.trainers.isEmpty()) {
         OpenSetupPayload.TrainerEntry trainer = this.selectedTrainer();
         // Leaves room under the 64-pixel cards for the position label that render draws at
         // contentY+77.
         int selectorY = this.contentY + 64 + 9 + 18;
         this.addRenderableWidget(Button.builder(Component.literal("‹"), button -> this.cycleTrainer(-1)).bounds(this.panelX + 14, selectorY, 20, 30).build());
         this.addRenderableWidget(
            new TrainerChoiceButton(
               this.panelX + 14 + 24,
               selectorY,
               this.panelW - 28 - 48,
               Component.literal(trainer.name()),
               trainer.texture(),
               Component.translatable(
                  "cobblecoop.setup.trainer_details",
                  trainer.pokemonCount(), trainer.minimumLevel(), trainer.maximumLevel(), trainer.distance()
               ),
               trainer.selectable(),
               Component.translatable(trainer.reasonKey()),
               () -> this.cycleTrainer(1)
            )
         );
         this.addRenderableWidget(
            Button.builder(Component.literal("›"), button -> this.cycleTrainer(1)).bounds(this.panelX + this.panelW - 34, selectorY, 20, 30).build()
         );
      }
   }

   /**
    * Size cards for 3 and 6, the only sizes validateStoredSelection accepts.
    */
   private void initSizeStep() {
      int cardW = (this.panelW - 28 - 8) / 2;
      this.addRenderableWidget(
         new OptionCard(
            this.panelX + 14,
            this.contentY,
            cardW,
            64,
            Component.translatable("cobblecoop.setup.size_each", 3),
            Component.translatable("cobblecoop.setup.size_desc_3"),
            () -> this.selectSize(3),
            () -> this.size == 3
         )
      );
      this.addRenderableWidget(
         new OptionCard(
            this.panelX + 14 + cardW + 8,
            this.contentY,
            cardW,
            64,
            Component.translatable("cobblecoop.setup.size_each", 6),
            Component.translatable("cobblecoop.setup.size_desc_6"),
            () -> this.selectSize(6),
            () -> this.size == 6
         )
      );
   }

   /**
    * Rows are 27 pixels apart. When force battle is allowed, a first row builds an entry from the
    * local player's own id and name and invites it, and one fewer listed player is shown.
    */
   private void initPartnerStep() {
      int y = this.contentY - 2;
      if (this.forceBattleAllowed && this.minecraft != null && this.minecraft.player != null) {
         OpenSetupPayload.Entry battle = new OpenSetupPayload.Entry(this.minecraft.player.getUUID(), this.minecraft.player.getGameProfile().getName());
         this.addRenderableWidget(
            new AllyButton(this.panelX + 14, y, this.panelW - 28, battle.id(), battle.name(), Component.literal("Force Battle"), () -> this.invite(battle))
         );
         y += 27;
      }

      // Must match the limit render uses for its more-players message, so that the overflow count
      // equals the players left without a row.
      int visible = Math.min(this.players.size(), this.forceBattleAllowed ? 3 : 4);

      for (int i = 0; i < visible; i++) {
         OpenSetupPayload.Entry player = this.players.get(i);
         this.addRenderableWidget(
            new AllyButton(
               this.panelX + 14,
               y,
               this.panelW - 28,
               player.id(),
               player.name(),
               Component.translatable("cobblecoop.setup.invite", player.name()),
               () -> this.invite(player)
            )
         );
         y += 27;
      }
   }

   /**
    * Builds the handicap tab: a search box above a scrolling list whose rows are added in display
    * order. The list fills down to 12 pixels above the panel bottom. When there is room on the
    * right, the info panel takes the list's top and height.
    */
   private void initHandicapStep() {
      int listX = this.panelX + 14;
      int listY = this.contentY - 5;
      int topY = listY + 22;
      int listW = this.panelW - 28;
      int listH = this.panelY + this.panelH - 12 - topY;
      // Space right of the panel after the edge allowance and the gap. In the width 520 example
      // the panel ends at 514, giving 520-514-6-8=-8, so info falls back to the compact overlay
      // inside the panel.
      int rightSpace = this.width - (this.panelX + this.panelW) - 6 - HANDICAP_INFO_GAP;
      this.handicapInfoSidePanel = rightSpace >= HANDICAP_INFO_MIN_W;
      if (this.handicapInfoSidePanel) {
         this.handicapInfoOnRight = true;
         this.handicapInfoW = Math.min(HANDICAP_INFO_MAX_W, rightSpace);
         this.handicapInfoX = this.panelX + this.panelW + HANDICAP_INFO_GAP;
         this.handicapInfoY = topY;
         this.handicapInfoH = listH;
      } else {
         this.handicapInfoX = 0;
         this.handicapInfoY = 0;
         this.handicapInfoW = 0;
         this.handicapInfoH = 0;
      }

      this.handicapList = this.addRenderableWidget(new HandicapListWidget(this.minecraft, listX, topY, listW, listH));
      this.handicapSearchBox = new EditBox(this.font, listX, listY, listW, 18, Component.translatable("cobblecoop.handicap.search"));
      this.handicapSearchBox.setHint(Component.translatable("cobblecoop.handicap.search"));
      this.handicapSearchBox.setMaxLength(64);
      // The stored query is set before the responder is attached, so restoring it does not reset
      // the info state. Typing later clears the active info, scroll and timer and refilters the
      // list.
      this.handicapSearchBox.setValue(this.handicapSearch);
      this.handicapSearchBox.setResponder(query -> {
         this.handicapSearch = query;
         this.activeHandicapInfo = null;
         this.handicapInfoScroll = 0;
         this.handicapInfoHoverStartedAt = -1L;
         this.handicapList.setFilter(query);
      });
      this.addRenderableWidget(this.handicapSearchBox);
      // The guide button sits in the forecast's top right corner and only exists when the forecast
      // is drawn as a side panel.
      if (this.rewardForecastSidePanel) {
         this.addRenderableWidget(
            new HelpButton(
               this.rewardForecastX + this.rewardForecastW - 26, this.rewardForecastY + 9, Component.translatable("cobblecoop.reward.guide.button"), this::openGuide
            )
         );
      }

      int rowW = this.handicapList.getRowWidth();
      this.addHandicap(
         rowW,
         "cobblecoop.handicap.team_reduction",
         "cobblecoop.handicap.team_reduction.tip",
         () -> minusValue(this.handicaps.teamReduction()),
         () -> this.handicaps = this.handicaps.withTeamReduction(cycle(this.handicaps.teamReduction(), this.handicapPolicy.teamReductions())),
         () -> this.handicaps.teamReduction() > 0
      );
      this.addHandicap(
         rowW,
         "cobblecoop.handicap.player_level",
         "cobblecoop.handicap.player_level.tip",
         () -> belowValue(this.handicaps.playerLevelPenalty()),
         () -> this.handicaps = this.handicaps.withPlayerLevelPenalty(cycle(this.handicaps.playerLevelPenalty(), this.handicapPolicy.playerLevelPenalties())),
         () -> this.handicaps.hasPlayerLevelCap()
      );
      this.addHandicap(
         rowW,
         "cobblecoop.handicap.npc_level",
         "cobblecoop.handicap.npc_level.tip",
         () -> plusValue(this.handicaps.npcLevelBoost()),
         () -> this.handicaps = this.handicaps.withNpcLevelBoost(cycle(this.handicaps.npcLevelBoost(), this.handicapPolicy.npcLevelBoosts())),
         () -> this.handicaps.npcLevelBoost() > 0
      );
      // Generation and base stat rows get example tooltips built from the current value when the
      // tab is built. That is why their change handlers rebuild the whole tab rather than only
      // updating the label.
      this.addHandicap(
         rowW,
         "cobblecoop.handicap.only_generation",
         Component.translatable("cobblecoop.handicap.only_generation.tip"),
         HandicapUiCatalog.generationExamplesTooltip(this.handicaps.onlyGeneration(), false),
         () -> generationValue(this.handicaps.onlyGeneration()),
         () -> this.changeGeneration(true),
         () -> this.handicaps.onlyGeneration() > 0
      );
      this.addHandicap(
         rowW,
         "cobblecoop.handicap.max_generation",
         Component.translatable("cobblecoop.handicap.max_generation.tip"),
         HandicapUiCatalog.generationExamplesTooltip(this.handicaps.maxGeneration(), true),
         () -> generationValue(this.handicaps.maxGeneration()),
         () -> this.changeGeneration(false),
         () -> this.handicaps.maxGeneration() > 0
      );
      this.addHandicap(
         rowW,
         "cobblecoop.handicap.ai_difficulty",
         Component.translatable("cobblecoop.handicap.ai_difficulty.tip"),
         aiDifficultyTooltip(),
         () -> aiDifficultyValue(this.handicaps.aiDifficulty()),
         () -> this.handicaps = this.handicaps.withAiDifficulty(this.handicaps.aiDifficulty().next()),
         () -> this.handicaps.aiDifficulty() != HandicapSettings.AiDifficulty.STANDARD
      );
      this.addHandicap(
         rowW,
         "cobblecoop.handicap.trainer_randomizer",
         Component.translatable("cobblecoop.handicap.trainer_randomizer.tip"),
         trainerRandomizerTooltip(),
         () -> trainerPokemonRandomizerValue(this.handicaps.trainerPokemonRandomizer()),
         () -> this.changeTrainerRandomizer(this.handicaps.trainerPokemonRandomizer().next()),
         () -> this.handicaps.trainerPokemonRandomizer() != HandicapSettings.TrainerPokemonRandomizer.OFF
      );
      // Detail randomizer rows exist only while the trainer randomizer allows details. Changing
      // that randomizer therefore goes through changeTrainerRandomizer, which rebuilds the list to
      // add or remove them.
      if (this.handicaps.trainerPokemonRandomizer().allowsDetails()) {
         this.addHandicap(
            rowW,
            "cobblecoop.handicap.trainer_move_randomizer",
            Component.translatable("cobblecoop.handicap.trainer_move_randomizer.tip"),
            trainerMoveRandomizerTooltip(),
            () -> trainerDataRandomizerValue(this.handicaps.trainerMoveRandomizer(), true),
            () -> this.handicaps = this.handicaps.withTrainerMoveRandomizer(this.handicaps.trainerMoveRandomizer().next()),
            () -> this.handicaps.trainerMoveRandomizer() != HandicapSettings.TrainerDataRandomizer.OFF
         );
         this.addHandicap(
            rowW,
            "cobblecoop.handicap.trainer_ability_randomizer",
            Component.translatable("cobblecoop.handicap.trainer_ability_randomizer.tip"),
            trainerAbilityRandomizerTooltip(),
            () -> trainerDataRandomizerValue(this.handicaps.trainerAbilityRandomizer(), false),
            () -> this.handicaps = this.handicaps.withTrainerAbilityRandomizer(this.handicaps.trainerAbilityRandomizer().nextAbility()),
            () -> this.handicaps.trainerAbilityRandomizer() != HandicapSettings.TrainerDataRandomizer.OFF
         );
         this.addHandicap(
            rowW,
            "cobblecoop.handicap.trainer_item_randomizer",
            Component.translatable("cobblecoop.handicap.trainer_item_randomizer.tip"),
            trainerItemRandomizerTooltip(),
            () -> trainerItemRandomizerValue(this.handicaps.trainerItemRandomizer()),
            () -> this.handicaps = this.handicaps.withTrainerItemRandomizer(this.handicaps.trainerItemRandomizer().next()),
            () -> this.handicaps.trainerItemRandomizer() != HandicapSettings.TrainerItemRandomizer.OFF
         );
      }

      // The trainer IV and EV rows obey a server rule as the toggles do, while the other cycling
      // rows go through addHandicap, which takes no rule.
      this.addPolicyHandicap(
         rowW,
         "cobblecoop.handicap.trainer_max_ivs",
         Component.translatable("cobblecoop.handicap.trainer_max_ivs.tip"),
         trainerIvTooltip(),
         () -> trainerIvValue(this.handicaps.trainerIvMode()),
         () -> this.handicaps = this.handicaps.withTrainerIvMode(this.handicaps.trainerIvMode().next()),
         () -> this.handicaps.trainerIvMode() != HandicapSettings.TrainerIvMode.OFF,
         this.handicapPolicy.trainerMaxIvs()
      );
      this.addPolicyHandicap(
         rowW,
         "cobblecoop.handicap.trainer_max_evs",
         Component.translatable("cobblecoop.handicap.trainer_max_evs.tip"),
         trainerEvTooltip(),
         () -> trainerEvValue(this.handicaps.trainerEvMode()),
         () -> this.handicaps = this.handicaps.withTrainerEvMode(this.handicaps.trainerEvMode().next()),
         () -> this.handicaps.trainerEvMode() != HandicapSettings.TrainerEvMode.OFF,
         this.handicapPolicy.trainerMaxEvs()
      );
      this.addHandicap(
         rowW,
         "cobblecoop.handicap.base_stats",
         Component.translatable("cobblecoop.handicap.base_stats.tip"),
         HandicapUiCatalog.baseStatExamplesTooltip(this.handicaps.maxBaseStats()),
         () -> capValue(this.handicaps.maxBaseStats()),
         this::changeBaseStatCap,
         () -> this.handicaps.maxBaseStats() > 0
      );
      // The worst IV and EV tips pass a literal 0 to the translation as a white-styled argument.
      this.addToggle(
         rowW,
         "cobblecoop.handicap.player_worst_ivs",
         emphasizedTip("cobblecoop.handicap.player_worst_ivs.tip", "0"),
         () -> this.handicaps.playerWorstIvs(),
         b -> this.handicaps = this.handicaps.withPlayerWorstIvs(b),
         this.handicapPolicy.playerWorstIvs()
      );
      this.addToggle(
         rowW,
         "cobblecoop.handicap.player_worst_evs",
         emphasizedTip("cobblecoop.handicap.player_worst_evs.tip", "0"),
         () -> this.handicaps.playerWorstEvs(),
         b -> this.handicaps = this.handicaps.withPlayerWorstEvs(b),
         this.handicapPolicy.playerWorstEvs()
      );
      this.addToggle(
         rowW,
         "cobblecoop.handicap.bag_items",
         "cobblecoop.handicap.bag_items.tip",
         () -> this.handicaps.banBagItems(),
         b -> this.handicaps = this.handicaps.withBanBagItems(b),
         this.handicapPolicy.bagItems()
      );
      this.addToggle(
         rowW,
         "cobblecoop.handicap.held_items",
         "cobblecoop.handicap.held_items.tip",
         () -> this.handicaps.banHeldItems(),
         b -> this.handicaps = this.handicaps.withBanHeldItems(b),
         this.handicapPolicy.heldItems()
      );
      this.addToggle(
         rowW,
         "cobblecoop.handicap.species_clause",
         Component.translatable("cobblecoop.handicap.species_clause.tip"),
         HandicapUiCatalog.clauseExamplesTooltip("species_clause"),
         () -> this.handicaps.speciesClause(),
         b -> this.handicaps = this.handicaps.withSpeciesClause(b),
         this.handicapPolicy.speciesClause()
      );
      this.addToggle(
         rowW,
         "cobblecoop.handicap.legendary",
         "cobblecoop.handicap.legendary.tip",
         () -> this.handicaps.banLegendaries(),
         b -> this.handicaps = this.handicaps.withBanLegendaries(b),
         this.handicapPolicy.legendaries()
      );
      this.addToggle(
         rowW,
         "cobblecoop.handicap.mythical",
         "cobblecoop.handicap.mythical.tip",
         () -> this.handicaps.banMythicals(),
         b -> this.handicaps = this.handicaps.withBanMythicals(b),
         this.handicapPolicy.mythicals()
      );
      this.addToggle(
         rowW,
         "cobblecoop.handicap.ultra_beast",
         "cobblecoop.handicap.ultra_beast.tip",
         () -> this.handicaps.banUltraBeasts(),
         b -> this.handicaps = this.handicaps.withBanUltraBeasts(b),
         this.handicapPolicy.ultraBeasts()
      );
      this.addToggle(
         rowW,
         "cobblecoop.handicap.unique_typing",
         Component.translatable("cobblecoop.handicap.unique_typing.tip"),
         HandicapUiCatalog.clauseExamplesTooltip("unique_typing"),
         () -> this.handicaps.uniqueTypeCombinations(),
         b -> this.handicaps = this.handicaps.withUniqueTypeCombinations(b),
         this.handicapPolicy.uniqueTypeCombinations()
      );
      this.addToggle(
         rowW,
         "cobblecoop.handicap.no_shared_types",
         Component.translatable("cobblecoop.handicap.no_shared_types.tip"),
         HandicapUiCatalog.clauseExamplesTooltip("no_shared_types"),
         () -> this.handicaps.noSharedTypes(),
         b -> this.handicaps = this.handicaps.withNoSharedTypes(b),
         this.handicapPolicy.noSharedTypes()
      );
      this.addHandicap(
         rowW,
         "cobblecoop.handicap.move_limit",
         "cobblecoop.handicap.move_limit.tip",
         () -> movesValue(this.handicaps.maxMoves()),
         () -> this.handicaps = this.handicaps.withMaxMoves(cycle(this.handicaps.maxMoves(), this.handicapPolicy.maxMoves())),
         () -> this.handicaps.maxMoves() > 0
      );
      this.addHandicap(
         rowW,
         "cobblecoop.handicap.starting_health",
         "cobblecoop.handicap.starting_health.tip",
         () -> percentValue(this.handicaps.startingHealthPercent()),
         () -> this.handicaps = this.handicaps.withStartingHealthPercent(
            cycle(this.handicaps.startingHealthPercent(), this.handicapPolicy.startingHealthPercentages())
         ),
         () -> this.handicaps.startingHealthPercent() < 100
      );
      this.addHandicap(
         rowW,
         "cobblecoop.handicap.pp_reduction",
         "cobblecoop.handicap.pp_reduction.tip",
         () -> percentValue(this.handicaps.movePpPercent()),
         () -> this.handicaps = this.handicaps.withMovePpPercent(cycle(this.handicaps.movePpPercent(), this.handicapPolicy.movePpPercentages())),
         () -> this.handicaps.movePpPercent() < 100
      );
      this.addToggle(
         rowW,
         "cobblecoop.handicap.no_status_moves",
         "cobblecoop.handicap.no_status_moves.tip",
         () -> this.handicaps.banStatusMoves(),
         b -> this.handicaps = this.handicaps.withBanStatusMoves(b),
         this.handicapPolicy.statusMoves()
      );
      // The filter is applied after all rows exist, so the current query hides the rows that do
      // not match; then the invalid field, if any, is focused in the list.
      this.handicapList.setFilter(this.handicapSearch);
      if (this.invalidField != null) {
         this.handicapList.focusField(this.invalidField);
      }
   }

   /**
    * Shorthand overloads route to the full addToggle with a translated tip and no preview tooltip.
    */
   private void addToggle(
      int rowW, String key, String tip, BooleanSupplier value, Consumer<Boolean> changed, HandicapPolicy.OptionRule rule
   ) {
      this.addToggle(rowW, key, Component.translatable(tip), value, changed, rule);
   }

   private void addToggle(
      int rowW, String key, Component tip, BooleanSupplier value, Consumer<Boolean> changed, HandicapPolicy.OptionRule rule
   ) {
      this.addToggle(rowW, key, tip, null, value, changed, rule);
   }

   /**
    * Adds a boolean row that flips its value through changed, after first clearing the invalid
    * mark if it belongs to this field. When the rule is not editable, the tip gains a line saying
    * the server requires or disables the option, and the button is made inactive, so the locked
    * value shows but cannot change.
    */
   private void addToggle(
      int rowW,
      String key,
      Component tip,
      @Nullable Component previewTooltip,
      BooleanSupplier value,
      Consumer<Boolean> changed,
      HandicapPolicy.OptionRule rule
   ) {
      Component resolvedTip = tip;
      // Compared with invalidField, which comes from server reasons or firstRejectedField, so both
      // sides must use these key-suffix ids.
      String field = fieldId(key);
      if (!rule.editable()) {
         resolvedTip = Component.empty()
            .append(tip)
            .append("\n")
            .append(
               Component.translatable(
                  rule == HandicapPolicy.OptionRule.ALWAYS_ON
                     ? "cobblecoop.handicap.server_required"
                     : "cobblecoop.handicap.server_disabled"
               )
            );
      }

      HandicapOptionButton button = new HandicapOptionButton(
         0, 0, rowW, 34, iconName(key), Component.translatable(key), resolvedTip, value, () -> {
            this.clearInvalidField(field);
            changed.accept(!value.getAsBoolean());
         }
      );
      button.setInvalid(field.equals(this.invalidField));
      button.active = rule.editable();
      if (previewTooltip == null) {
         this.handicapList.addOption(button);
      } else {
         this.handicapList.addOption(button, previewTooltip);
      }
   }

   private static Component emphasizedTip(String key, String value) {
      return Component.translatable(key, Component.literal(value).withStyle(ChatFormatting.WHITE));
   }

   /**
    * Cycling-row overloads; the short forms supply a translated tip and no preview tooltip. They
    * take no server rule and never set active on the button. The last supplier reports whether the
    * handicap is currently set, for example teamReduction above 0.
    */
   private void addHandicap(int rowW, String key, String tip, Supplier<Component> value, Runnable action, BooleanSupplier active) {
      this.addHandicap(rowW, key, Component.translatable(tip), value, action, active);
   }

   private void addHandicap(
      int rowW,
      String key,
      Component tip,
      @Nullable Component previewTooltip,
      Supplier<Component> value,
      Runnable action,
      BooleanSupplier active
   ) {
      String field = fieldId(key);
      HandicapOptionButton button = new HandicapOptionButton(0, 0, rowW, 34, iconName(key), Component.translatable(key), tip, value, () -> {
         this.clearInvalidField(field);
         action.run();
      }, active);
      button.setInvalid(field.equals(this.invalidField));
      if (previewTooltip == null) {
         this.handicapList.addOption(button);
      } else {
         this.handicapList.addOption(button, previewTooltip);
      }
   }

   private void addHandicap(int rowW, String key, Component tip, Supplier<Component> value, Runnable action, BooleanSupplier active) {
      this.addHandicap(rowW, key, tip, null, value, action, active);
   }

   /**
    * The scroll offset is read before rebuildWidgets replaces the list and is put back on the new
    * one, so the user stays at the same spot while rows are added or removed.
    */
   private void changeTrainerRandomizer(HandicapSettings.TrainerPokemonRandomizer selected) {
      double scroll = this.handicapList == null ? 0.0 : this.handicapList.getScrollAmount();
      this.handicaps = this.handicaps.withTrainerPokemonRandomizer(selected);
      this.rebuildWidgets();
      if (this.handicapList != null) {
         this.handicapList.setScrollAmount(scroll);
      }
   }

   /**
    * fixed picks the exact-generation list, otherwise the through-generation one. Example:
    * maxGeneration 8 is the last entry of THROUGH_GENERATIONS, so cycle returns index (8+1)%9=0,
    * turning the handicap off. Hover info is reset because the row's example tooltip is rebuilt
    * with the new value.
    */
   private void changeGeneration(boolean fixed) {
      double scroll = this.handicapList == null ? 0.0 : this.handicapList.getScrollAmount();
      this.handicaps = fixed
         ? this.handicaps.withOnlyGeneration(cycle(this.handicaps.onlyGeneration(), EXACT_GENERATIONS))
         : this.handicaps.withMaxGeneration(cycle(this.handicaps.maxGeneration(), THROUGH_GENERATIONS));
      this.activeHandicapInfo = null;
      this.handicapInfoScroll = 0;
      this.handicapInfoHoverStartedAt = -1L;
      this.rebuildWidgets();
      if (this.handicapList != null) {
         this.handicapList.setScrollAmount(scroll);
      }
   }

   /**
    * Steps through the policy's base stat caps, then rebuilds like changeGeneration so the example
    * tooltip matches the new cap.
    */
   private void changeBaseStatCap() {
      double scroll = this.handicapList == null ? 0.0 : this.handicapList.getScrollAmount();
      this.handicaps = this.handicaps.withMaxBaseStats(cycle(this.handicaps.maxBaseStats(), this.handicapPolicy.baseStatCaps()));
      this.activeHandicapInfo = null;
      this.handicapInfoScroll = 0;
      this.handicapInfoHoverStartedAt = -1L;
      this.rebuildWidgets();
      if (this.handicapList != null) {
         this.handicapList.setScrollAmount(scroll);
      }
   }

   /**
    * Like the full addHandicap but with a server rule: a locked rule adds the required or disabled
    * note and deactivates the button. A preview tooltip is always attached.
    */
   private void addPolicyHandicap(
      int rowW, String key, Component tip, Component previewTooltip, Supplier<Component> value, Runnable action, BooleanSupplier active, HandicapPolicy.OptionRule rule
   ) {
      Component resolvedTip = tip;
      String field = fieldId(key);
      if (!rule.editable()) {
         resolvedTip = Component.empty()
            .append(tip)
            .append("\n")
            .append(
               Component.translatable(
                  rule == HandicapPolicy.OptionRule.ALWAYS_ON
                     ? "cobblecoop.handicap.server_required"
                     : "cobblecoop.handicap.server_disabled"
               )
            );
      }

      HandicapOptionButton button = new HandicapOptionButton(0, 0, rowW, 34, iconName(key), Component.translatable(key), resolvedTip, value, () -> {
         this.clearInvalidField(field);
         action.run();
      }, active);
      button.setInvalid(field.equals(this.invalidField));
      button.active = rule.editable();
      this.handicapList.addOption(button, previewTooltip);
   }

   /**
    * Clamps to the four tabs, so 7 becomes 3 and -1 becomes 0, then rebuilds for the new tab.
    */
   private void setStep(int index) {
      this.step = Math.max(0, Math.min(3, index));
      this.rebuildWidgets();
   }

   /**
    * Boss mode is always accepted; multi mode is refused with an error when no second trainer
    * exists. The refusal does not rebuild, since render reads setupError every frame.
    */
   private void selectMode(boolean value) {
      this.clearInvalidField("battle_mode");
      if (value || !this.trainers.isEmpty()) {
         this.boss = value;
         this.setupError = null;
         this.rebuildWidgets();
      } else {
         this.setupError = Component.translatable("cobblecoop.setup.no_second_trainers");
      }
   }

   /**
    * Clamps the index and writes it back before reading. The caller must make sure trainers is
    * non-empty, because an empty list clamps to 0 and get(0) would throw.
    */
   private OpenSetupPayload.TrainerEntry selectedTrainer() {
      this.selectedTrainerIndex = Mth.clamp(this.selectedTrainerIndex, 0, Math.max(0, this.trainers.size() - 1));
      return this.trainers.get(this.selectedTrainerIndex);
   }

   /**
    * Wraps in both directions with floorMod: with three trainers, index 0 and delta -1 give 2, and
    * index 2 and delta 1 give 0. Any previous error is cleared, and the screen rebuilds to show
    * the new trainer.
    */
   private void cycleTrainer(int delta) {
      if (!this.trainers.isEmpty()) {
         this.selectedTrainerIndex = Math.floorMod(this.selectedTrainerIndex + delta, this.trainers.size());
         this.setupError = null;
         this.rebuildWidgets();
      }
   }

   /**
    * Sets the tab only for preview sessions and does not rebuild, so the new tab takes effect at
    * the next init.
    */
   void cobblecoop$setPreviewStep(int value) {
      if (UiDebug.isPreview(this.sessionId)) {
         this.step = Math.max(0, Math.min(3, value));
      }
   }

   /**
    * Ignores clicks while a request is pending. Multi mode without trainers, or an unselectable
    * trainer, sends the user back to the mode tab with an error instead of sending anything.
    * Preview sessions skip the server and go straight to the waiting screen. Otherwise the whole
    * selection is sent once, with a null trainer id in boss mode.
    */
   private void invite(OpenSetupPayload.Entry partner) {
      if (!this.setupRequestPending) {
         OpenSetupPayload.TrainerEntry selectedTrainer = this.boss || this.trainers.isEmpty() ? null : this.selectedTrainer();
         if (!this.boss && selectedTrainer == null) {
            this.setupError = Component.translatable("cobblecoop.setup.no_second_trainers");
            this.step = 0;
            this.rebuildWidgets();
         } else if (selectedTrainer != null && !selectedTrainer.selectable()) {
            this.setupError = Component.translatable(selectedTrainer.reasonKey());
            this.step = 0;
            this.rebuildWidgets();
         } else {
            if (UiDebug.isPreview(this.sessionId)) {
               this.submitted = true;
               CoopClientSessionState.remember(this.sessionId, partner.id(), partner.name());
               if (this.minecraft != null) {
                  this.minecraft.setScreen(WaitingScreen.forInvite(this.sessionId, partner.name()));
               }
            } else {
               this.setupRequestPending = true;
               this.pendingPartner = partner;
               this.setupError = null;
               CoopClientPlatforms.get()
                  .send(
                     new SetupChoicePayload(
                        this.sessionId,
                        this.boss,
                        this.size,
                        partner.id(),
                        selectedTrainer == null ? null : selectedTrainer.id(),
                        this.handicaps
                     )
                  );
            }
         }
      }
   }

   /**
    * Server answer to invite. On acceptance the selection is remembered for next time and the
    * waiting screen opens for the pending partner; with no pending partner the method returns
    * right after remembering. On rejection the request state is cleared, and the reason key is
    * mapped to a field and a tab. The screen then rebuilds so that field is marked.
    */
   void handleSetupResult(boolean accepted, @Nullable String message) {
      if (accepted) {
         BattleSetupPreferences.rememberLast(this.currentSetupSelection());
         if (this.pendingPartner == null) {
            return;
         }

         this.submitted = true;
         CoopClientSessionState.remember(this.sessionId, this.pendingPartner.id(), this.pendingPartner.name());
         if (this.minecraft != null) {
            this.minecraft.setScreen(WaitingScreen.forInvite(this.sessionId, this.pendingPartner.name()));
         }
      } else {
         this.setupRequestPending = false;
         this.pendingPartner = null;
         // Null or blank messages become the generic invalid-request key. A key such as
         // cobblecoop.setup.invalid.team_size yields the field team_size, a field-specific message
         // and the size tab. Any other field goes to the handicap tab with the search cleared. A
         // reason without the prefix is shown translated as it is, on the mode tab.
         String error = message == null || message.isBlank() ? "cobblecoop.msg.invalid_request" : message;
         this.invalidField = fieldFromReason(error);
         this.setupError = this.invalidField == null ? Component.translatable(error) : invalidMessage(this.invalidField);
         if ("team_size".equals(this.invalidField)) {
            this.step = 1;
         } else if ("battle_mode".equals(this.invalidField)) {
            this.step = 0;
         } else if (this.invalidField != null) {
            this.step = 2;
            this.handicapSearch = "";
         } else {
            this.step = 0;
         }

         this.rebuildWidgets();
      }
   }

   /**
    * Clicks on the tab strip are handled before the widgets. tabW is (panelW-40)/4, so with panelW
    * 328 the tabs are 72 wide at offsets 14, 90, 166 and 242 from panelX. A click in the 4-pixel
    * gaps falls through to the widgets.
    */
   @Override
   public boolean mouseClicked(double mouseX, double mouseY, int button) {
      if (button == 0 && mouseY >= this.tabY && mouseY < this.tabY + 24) {
         int tabW = (this.panelW - 28 - 12) / 4;

         for (int index = 0; index < 4; index++) {
            int tabX = this.panelX + 14 + index * (tabW + 4);
            if (mouseX >= tabX && mouseX < tabX + tabW) {
               this.setStep(index);
               return true;
            }
         }
      }

      return super.mouseClicked(mouseX, mouseY, button);
   }

   /**
    * Leaving without a submitted invite cancels the session, except when a presets or guide screen
    * is taking over or the session is a preview.
    */
   @Override
   public void removed() {
      if (!this.submitted && !this.openingGuide && !UiDebug.isPreview(this.sessionId)) {
         CoopClientPlatforms.get().send(new CancelSessionPayload(this.sessionId));
      }

      super.removed();
   }

   /**
    * Snapshot of the three setting values, which handleSetupResult saves on acceptance.
    */
   BattleSetupSelection currentSetupSelection() {
      return new BattleSetupSelection(this.boss, this.size, this.handicaps);
   }

   /**
    * Replaces the selection and validates it as the constructor does, which may switch tabs and
    * show an error, then rebuilds to show the result.
    */
   void applyStoredSelection(BattleSetupSelection selection) {
      this.boss = selection.boss();
      this.size = selection.size();
      this.handicaps = selection.handicaps();
      this.markInvalidSelection(this.validateStoredSelection(selection));
      this.rebuildWidgets();
   }

   /**
    * Goes back to boss mode, size 3 and the policy defaults, dropping any error and search text.
    */
   void clearSetupSelection() {
      this.boss = true;
      this.size = 3;
      this.handicaps = this.handicapPolicy.defaults();
      this.invalidField = null;
      this.setupError = null;
      this.handicapSearch = "";
      this.rebuildWidgets();
   }

   /**
    * Checks in a fixed order and reports only the first problem: a size other than 3 or 6, then
    * multi mode with no trainers, then the first handicap the policy rejects. Null means the
    * selection passes.
    */
   @Nullable
   private String validateStoredSelection(BattleSetupSelection selection) {
      if (selection.size() != 3 && selection.size() != 6) {
         return "team_size";
      } else {
         return !selection.boss() && this.trainers.isEmpty() ? "battle_mode" : this.handicapPolicy.firstRejectedField(selection.handicaps()).orElse(null);
      }
   }

   /**
    * Records the field and the error and picks the tab that shows it: the size tab for team_size,
    * the mode tab for battle_mode, and the handicap tab for everything else. It only sets step;
    * the callers rebuild or are about to run init.
    */
   private void markInvalidSelection(@Nullable String field) {
      this.invalidField = field;
      if (field == null) {
         this.setupError = null;
      } else {
         this.setupError = invalidMessage(field);
         if ("team_size".equals(field)) {
            this.step = 1;
         } else if ("battle_mode".equals(field)) {
            this.step = 0;
         } else {
            this.step = 2;
            this.handicapSearch = "";
         }
      }
   }

   /**
    * Clears only when the given field is the marked one, so changing another option leaves the
    * error visible.
    */
   private void clearInvalidField(String field) {
      if (field.equals(this.invalidField)) {
         this.invalidField = null;
         this.setupError = null;
      }
   }

   /**
    * No rebuild is needed, because the size cards read size through their suppliers on every
    * render.
    */
   private void selectSize(int value) {
      this.clearInvalidField("team_size");
      this.size = value;
   }

   private void openPresets() {
      if (this.minecraft != null) {
         this.openingGuide = true;
         this.minecraft.setScreen(new SetupPresetScreen(this));
      }
   }

   /**
    * Returns the part after cobblecoop.setup.invalid., such as handicaps or move_limit, or null
    * when the reason lacks that prefix.
    */
   @Nullable
   private static String fieldFromReason(String reason) {
      String prefix = "cobblecoop.setup.invalid.";
      return reason.startsWith(prefix) ? reason.substring(prefix.length()) : null;
   }

   /**
    * Names where the problem is. The three tab ids map to tab titles, and any other id is treated
    * as a handicap and uses its translation key, so move_limit becomes
    * cobblecoop.handicap.move_limit.
    */
   private static Component invalidMessage(String field) {
      MutableComponent location;
      switch (field) {
         case "battle_mode":
            location = Component.translatable("cobblecoop.setup.tab_mode");
            break;
         case "team_size":
            location = Component.translatable("cobblecoop.setup.tab_size");
            break;
         case "handicaps":
            location = Component.translatable("cobblecoop.setup.tab_handicap");
            break;
         default:
            location = Component.translatable("cobblecoop.handicap." + field);
      }

      return Component.translatable("cobblecoop.setup.invalid_field", location);
   }

   private void openGuide() {
      if (this.minecraft != null) {
         this.openingGuide = true;
         this.minecraft.setScreen(new RewardGuideScreen(this));
      }
   }

   @Override
   public long cobblecoop$sessionId() {
      return this.sessionId;
   }

   /**
    * Draw order: backdrop, presets box, main panel and tabs, the reward forecast, then the widgets
    * through super.render, then the info panel, titles and messages, and the pity tooltip last so
    * nothing covers it. Drawing the forecast before the widgets puts its guide button on top of
    * it.
    */
   @Override
   public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
      graphics.fill(0, 0, this.width, this.height, -1728053248);
      this.renderPresetMenuPanel(graphics);
      CoopUi.renderPanel(graphics, this.panelX, this.panelY, this.panelW, this.panelH, 0, 0);
      int tabW = (this.panelW - 28 - 12) / 4;
      CoopUi.renderTab(
         graphics,
         this.font,
         Component.translatable("cobblecoop.setup.tab_mode"),
         this.panelX + 14,
         this.tabY,
         tabW,
         this.step == 0 || this.isTabHovered(mouseX, mouseY, 0, tabW)
      );
      CoopUi.renderTab(
         graphics,
         this.font,
         Component.translatable("cobblecoop.setup.tab_size"),
         this.panelX + 14 + (tabW + 4),
         this.tabY,
         tabW,
         this.step == 1 || this.isTabHovered(mouseX, mouseY, 1, tabW)
      );
      CoopUi.renderTab(
         graphics,
         this.font,
         Component.translatable("cobblecoop.setup.tab_handicap"),
         this.panelX + 14 + (tabW + 4) * 2,
         this.tabY,
         tabW,
         this.step == 2 || this.isTabHovered(mouseX, mouseY, 2, tabW)
      );
      CoopUi.renderTab(
         graphics,
         this.font,
         Component.translatable("cobblecoop.setup.tab_partner"),
         this.panelX + 14 + (tabW + 4) * 3,
         this.tabY,
         tabW,
         this.step == 3 || this.isTabHovered(mouseX, mouseY, 3, tabW)
      );
      // Hover entries are reset before super.render draws the list, and hoveredInfo is read only
      // after that draw.
      if (this.handicapList != null) {
         this.handicapList.clearHoveredEntries();
      }

      RewardTier pendingPityTier = null;
      if (this.step == 2 && this.rewardForecastSidePanel) {
         pendingPityTier = this.renderRewardForecast(graphics, mouseX, mouseY);
      }

      super.render(graphics, mouseX, mouseY, partialTicks);
      // Info panel state. A hovered row without content clears the panel, and a row with a
      // different title restarts scroll and timer. With no row hovered, the panel stays only while
      // the mouse is in the bridge area toward the side panel.
      if (this.step == 2 && this.handicapList != null) {
         HandicapListWidget.HoveredInfo hoveredInfo = this.handicapList.hoveredInfo();
         if (hoveredInfo != null) {
            if (hoveredInfo.content() == null) {
               this.activeHandicapInfo = null;
               this.handicapInfoScroll = 0;
               this.handicapInfoHoverStartedAt = -1L;
            } else {
               if (this.activeHandicapInfo == null || !this.activeHandicapInfo.title().getString().equals(hoveredInfo.title().getString())) {
                  this.handicapInfoScroll = 0;
                  this.handicapInfoHoverStartedAt = -1L;
               }

               this.activeHandicapInfo = hoveredInfo;
            }
         } else if (this.activeHandicapInfo != null && (!this.handicapInfoSidePanel || !this.isHandicapInfoBridgeHovered(mouseX, mouseY))) {
            this.activeHandicapInfo = null;
            this.handicapInfoScroll = 0;
            this.handicapInfoHoverStartedAt = -1L;
         }

         // Uses the side panel when there is room; otherwise a compact overlay appears only while
         // a row with content is hovered.
         if (this.handicapInfoSidePanel && this.activeHandicapInfo != null) {
            this.renderHandicapInfoHeader(graphics);
            this.renderHandicapInfoPanel(
               graphics,
               this.handicapInfoX,
               this.handicapInfoY,
               this.handicapInfoW,
               this.handicapInfoH,
               this.activeHandicapInfo,
               true,
               this.isHandicapInfoPanelHovered(mouseX, mouseY)
            );
         } else if (hoveredInfo != null && hoveredInfo.content() != null) {
            this.renderCompactHandicapInfo(graphics, mouseY, hoveredInfo);
         }

         // Shown when the search leaves no rows.
         if (!this.handicapList.hasVisibleEntries()) {
            graphics.drawCenteredString(
               this.font,
               Component.translatable("cobblecoop.handicap.search_empty"),
               this.panelX + this.panelW / 2,
               this.contentY + 52,
               -6250336
            );
         }
      }

      this.renderTexturedTitle(graphics, Component.translatable("cobblecoop.setup.title", this.trainerName), this.panelX + this.panelW / 2, this.panelY + 9, this.panelW - 40);
      if (this.step == 0 && !this.boss && !this.trainers.isEmpty()) {
         graphics.drawCenteredString(
            this.font,
            Component.translatable("cobblecoop.setup.second_trainer", this.selectedTrainerIndex + 1, this.trainers.size()),
            this.panelX + this.panelW / 2,
            this.contentY + 77,
            -1
         );
      }

      if (this.setupError != null) {
         graphics.drawCenteredString(
            this.font, Component.literal(this.fitInfoText(this.setupError, this.panelW - 32)), this.panelX + this.panelW / 2, this.contentY - 15, -34953
         );
      }

      // The empty message is skipped when force battle is allowed. The overflow message counts the
      // players beyond the 3 or 4 rows that initPartnerStep created.
      if (this.step == 3 && this.players.isEmpty() && !this.forceBattleAllowed) {
         graphics.drawCenteredString(
            this.font, Component.translatable("cobblecoop.setup.no_players", this.inviteRange), this.width / 2, this.contentY + 28, -39322
         );
      } else if (this.step == 3 && this.players.size() > (this.forceBattleAllowed ? 3 : 4)) {
         graphics.drawCenteredString(
            this.font,
            Component.translatable("cobblecoop.setup.more_players", this.players.size() - (this.forceBattleAllowed ? 3 : 4)),
            this.width / 2,
            this.contentY + 110,
            -4868683
         );
      }

      if (pendingPityTier != null) {
         this.renderPityTooltip(graphics, pendingPityTier, mouseX, mouseY);
      }
   }

   /**
    * Scores the current handicaps, then gets the tier probabilities, pity bonuses and experience
    * bonus for that score. Each tier gets a 16-pixel row, odd rows are shaded, and separators sit
    * between rows. Returns the tier whose pity bonus is under the mouse, or null; if several
    * match, the last one wins.
    */
   private RewardTier renderRewardForecast(GuiGraphics graphics, int mouseX, int mouseY) {
      int handicapScore = this.rewardPreview.score(this.handicaps, this.handicapPolicy);
      Map<RewardTier, Double> probabilities = this.rewardPreview.probabilities(handicapScore);
      Map<RewardTier, Double> pityBonuses = this.rewardPreview.pityBonuses(handicapScore);
      // Rounded to a whole percent for display, so 12.5 becomes 13.
      int experienceBonus = (int)Math.round(this.rewardPreview.experienceBonusPercent(handicapScore));
      int left = this.rewardForecastX;
      int top = this.rewardForecastY;
      int panelW = this.rewardForecastW;
      int panelH = REWARD_FORECAST_H;
      CoopUi.renderPanel(graphics, left, top, panelW, panelH, 0, 0);
      this.renderTexturedTitle(graphics, Component.translatable("cobblecoop.reward.preview.title"), left + panelW / 2, top + 9, panelW - 70);
      graphics.fill(left + 10, top + 30, left + panelW - 10, top + 31, -10855846);
      MutableComponent experience = Component.translatable("cobblecoop.reward.preview.experience", experienceBonus)
         .withStyle(ChatFormatting.GREEN);
      graphics.drawString(this.font, experience, left + 11, top + 35, -1, false);
      graphics.fill(left + 10, top + 48, left + panelW - 10, top + 49, -10855846);
      int rowLeft = left + 9;
      int rowTop = top + 55;
      int rowWidth = panelW - 18;
      graphics.fill(rowLeft, rowTop, rowLeft + rowWidth, rowTop + RewardTier.values().length * 16, 536870912);
      int y = rowTop + 4;
      RewardTier pityTier = null;
      RewardTier[] tiers = RewardTier.values();

      for (int index = 0; index < tiers.length; index++) {
         RewardTier tier = tiers[index];
         if ((index & 1) != 0) {
            graphics.fill(rowLeft, rowTop + index * 16, rowLeft + rowWidth, rowTop + (index + 1) * 16, 234881023);
         }

         if (this.renderRewardTierRow(
            graphics,
            tier,
            probabilities.getOrDefault(tier, 0.0),
            pityBonuses.getOrDefault(tier, 0.0),
            rowLeft + 2,
            y,
            rowWidth - 4,
            mouseX,
            mouseY
         )) {
            pityTier = tier;
         }

         int separatorY = rowTop + (index + 1) * 16 - 1;
         if (index + 1 < tiers.length) {
            graphics.fill(rowLeft + 3, separatorY, rowLeft + rowWidth - 3, separatorY + 1, 809518922);
         }

         y += 16;
      }

      return pityTier;
   }

   /**
    * The legendary tier gets its own explanation line; every other tier shares the epic text.
    */
   private void renderPityTooltip(GuiGraphics graphics, RewardTier tier, int mouseX, int mouseY) {
      graphics.renderTooltip(
         this.font,
         List.of(
            Component.translatable("cobblecoop.reward.pity.tooltip").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
            Component.translatable(tier == RewardTier.LEGENDARY ? "cobblecoop.reward.pity.tooltip.legendary" : "cobblecoop.reward.pity.tooltip.epic")
               .withStyle(ChatFormatting.GRAY)
         ),
         Optional.empty(),
         mouseX,
         mouseY
      );
   }

   /**
    * Draws one row and returns true when the mouse is over its pity bonus text. The bar is
    * proportional to the clamped probability: with rowWidth 150 and 0.25 it fills round(37.5)=38
    * pixels. The chance is right-aligned, a bonus above 1e-7 sits 4 pixels left of it, and the
    * tier name is trimmed to what remains, at least 12 pixels.
    */
   private boolean renderRewardTierRow(
      GuiGraphics graphics, RewardTier tier, double probability, double pityBonus, int left, int top, int rowWidth, int mouseX, int mouseY
   ) {
      int color = rewardTierColor(tier);
      int fillWidth = (int)Math.round(rowWidth * Mth.clamp(probability, 0.0, 1.0));
      if (fillWidth > 0) {
         // Keeps the RGB bits of the tier color and swaps in a fixed alpha byte for the bar fill.
         graphics.fill(left, top - 2, left + fillWidth, top + 11, 805306368 | color & 16777215);
      }

      graphics.fill(left, top + 1, left + 3, top + 8, color);
      String chance = formatChance(probability);
      int rightLimit = left + rowWidth;
      int chanceX = rightLimit - this.font.width(chance);
      int labelRight = chanceX;
      String bonus = "";
      int bonusX = chanceX;
      if (pityBonus > 1.0E-7) {
         bonus = "(+" + formatChance(pityBonus) + ")";
         bonusX = chanceX - this.font.width(bonus) - 4;
         labelRight = bonusX;
      }

      Component tierName = Component.translatable("cobblecoop.reward.preview.tier." + tier.serializedName());
      String label = this.fitInfoText(tierName, Math.max(12, labelRight - left - 10));
      graphics.drawString(this.font, label, left + 7, top, color, false);
      graphics.drawString(this.font, chance, chanceX, top, -1, false);
      if (!bonus.isEmpty()) {
         graphics.drawString(this.font, bonus, bonusX, top, -11141121, false);
         if (mouseX >= bonusX && mouseX <= bonusX + this.font.width(bonus) && mouseY >= top - 2 && mouseY <= top + this.font.lineHeight + 1) {
            return true;
         }
      }

      return false;
   }

   /**
    * Shows more decimals for smaller values: 0.0005 gives 0.050%, 0.005 gives 0.50%, and 0.1234
    * gives 12.3%. Negative input counts as 0, and Locale.ROOT keeps the decimal point whatever the
    * user's locale is.
    */
   private static String formatChance(double probability) {
      double percent = Math.max(0.0, probability) * 100.0;
      if (percent < 0.1) {
         return String.format(Locale.ROOT, "%.3f%%", percent);
      } else {
         return percent < 1.0 ? String.format(Locale.ROOT, "%.2f%%", percent) : String.format(Locale.ROOT, "%.1f%%", percent);
      }
   }

   /**
    * A switch expression over the enum with no default, so a new tier will not compile until it
    * gets a color here.
    */
   private static int rewardTierColor(RewardTier tier) {
      return switch (tier) {
         case COMMON -> -4671304;
         case UNCOMMON -> -11141291;
         case RARE -> -11141121;
         case EPIC -> -43521;
         case LEGENDARY -> -22016;
      };
   }

   /**
    * Keeps the game running behind the screen while setup is open.
    */
   @Override
   public boolean isPauseScreen() {
      return false;
   }

   /**
    * Overlay used when there is no side panel. It is at most 260 wide, centred on the main panel,
    * and placed 12 pixels below the mouse but clamped between the list top and the panel bottom.
    * Height is the text plus padding, capped by the list area: 5 lines at line height 9 need
    * 4*10+9=49, giving 32+49+22=103.
    */
   private void renderCompactHandicapInfo(GuiGraphics graphics, int mouseY, HandicapListWidget.HoveredInfo info) {
      int boxWidth = Math.min(260, this.panelW - 28);
      List<FormattedCharSequence> contentLines = this.font.split(info.content(), boxWidth - 28);
      int textHeight = contentLines.isEmpty() ? 0 : (contentLines.size() - 1) * 10 + this.font.lineHeight;
      int boxHeight = Math.min(this.handicapInfoAvailableHeight(), HANDICAP_INFO_CONTENT_TOP + textHeight + HANDICAP_INFO_BOTTOM_PADDING);
      int boxX = this.panelX + (this.panelW - boxWidth) / 2;
      int boxY = Mth.clamp(mouseY + 12, this.contentY - 5, this.panelY + this.panelH - 8 - boxHeight);
      this.renderHandicapInfoPanel(graphics, boxX, boxY, boxWidth, boxHeight, info, true, true);
   }

   /**
    * Height from the list top at contentY-5 down to 13 pixels above the panel bottom.
    */
   private int handicapInfoAvailableHeight() {
      int listTop = this.contentY - 5;
      return this.panelY + this.panelH - 13 - listTop;
   }

   /**
    * Covers the area from 42 pixels inside the main panel's right edge through the side panel,
    * starting 40 pixels above it to include the header. While the mouse is here and no row is
    * hovered, the active info stays, so the user can move across to read it.
    */
   private boolean isHandicapInfoBridgeHovered(int mouseX, int mouseY) {
      if (mouseY >= this.handicapInfoY - 40 && mouseY < this.handicapInfoY + this.handicapInfoH) {
         int left = this.handicapInfoOnRight ? this.panelX + this.panelW - 42 : this.handicapInfoX;
         int right = this.handicapInfoOnRight ? this.handicapInfoX + this.handicapInfoW : this.panelX + 42;
         return mouseX >= left && mouseX < right;
      } else {
         return false;
      }
   }

   /**
    * Includes the 40 pixels above the panel where the header is drawn; when true, the panel
    * auto-scrolls.
    */
   private boolean isHandicapInfoPanelHovered(int mouseX, int mouseY) {
      return mouseX >= this.handicapInfoX
         && mouseX < this.handicapInfoX + this.handicapInfoW
         && mouseY >= this.handicapInfoY - 40
         && mouseY < this.handicapInfoY + this.handicapInfoH;
   }

   /**
    * The header fills those 40 pixels, 36 high plus a 4-pixel gap above the info panel. Its text
    * is trimmed to the panel width less 38, and the box is sized to fit the text.
    */
   private void renderHandicapInfoHeader(GuiGraphics graphics) {
      MutableComponent component = Component.literal(this.fitInfoText(Component.translatable("cobblecoop.handicap.additional_information"), Math.max(20, this.handicapInfoW - 38)));
      int headerW = Math.min(this.handicapInfoW, this.font.width(component) + 38);
      int headerH = 36;
      int headerX = this.handicapInfoX + (this.handicapInfoW - headerW) / 2;
      int headerY = this.handicapInfoY - headerH - 4;
      CoopUi.renderPanel(graphics, headerX, headerY, headerW, headerH, 0, 0);
      this.renderTexturedTitle(graphics, component, headerX + headerW / 2, headerY + 9, headerW - 16);
   }

   /**
    * Recomputes the maximum scroll from the wrapped text every frame, updates the auto-scroll, and
    * draws only the lines that cross the scissored text area. Lines step 10 pixels, so 12 lines at
    * line height 9 need 119 pixels, and a visible height of 100 allows 19 pixels of scroll. The
    * more sprite blinks while content remains below.
    */
   private void renderHandicapInfoPanel(
      GuiGraphics graphics, int x, int y, int width, int height, HandicapListWidget.HoveredInfo info, boolean showMore, boolean hovered
   ) {
      CoopUi.renderPanel(graphics, x, y, width, height, 0, 0);
      this.renderHandicapInfoSectionTitle(graphics, info.title(), x, y, width);
      List<FormattedCharSequence> contentLines = this.font.split(info.content(), width - 28);
      int textTop = y + HANDICAP_INFO_CONTENT_TOP;
      int textBottom = y + height - HANDICAP_INFO_BOTTOM_PADDING;
      int visibleHeight = Math.max(0, textBottom - textTop);
      int textHeight = contentLines.isEmpty() ? 0 : (contentLines.size() - 1) * 10 + this.font.lineHeight;
      this.handicapInfoMaxScroll = Math.max(0, textHeight - visibleHeight);
      this.updateHandicapInfoAutoScroll(hovered);
      graphics.enableScissor(x + 7, textTop, x + width - 7, textBottom);
      int lineY = textTop - this.handicapInfoScroll;

      for (FormattedCharSequence line : contentLines) {
         if (lineY + this.font.lineHeight > textTop && lineY < textBottom) {
            graphics.drawString(this.font, line, x + HANDICAP_INFO_PADDING, lineY, -2039584, false);
         }

         lineY += 10;
      }

      graphics.disableScissor();
      // Milliseconds divided by 400, then tested for even or odd, show the sprite during alternate
      // 400 ms windows.
      if (showMore && this.handicapInfoScroll < this.handicapInfoMaxScroll && Util.getMillis() / HANDICAP_INFO_MORE_BLINK_MS % 2L == 0L) {
         graphics.blitSprite(HANDICAP_INFO_MORE, x + (width - HANDICAP_INFO_MORE_SIZE) / 2, y + height - HANDICAP_INFO_MORE_SIZE - 3, HANDICAP_INFO_MORE_SIZE, HANDICAP_INFO_MORE_SIZE);
      }
   }

   private void renderHandicapInfoSectionTitle(GuiGraphics graphics, Component title, int x, int y, int width) {
      int barTextW = Math.max(20, width - 28);
      MutableComponent component = Component.literal(this.fitInfoText(title, barTextW - 18));
      int barW = Math.min(barTextW, this.font.width(component) + 18);
      CoopUi.renderSectionBar(graphics, x + (width - barW) / 2, y + 9, barW, 18);
      graphics.drawCenteredString(this.font, component, x + width / 2, y + 14, -1);
   }

   /**
    * The bar width follows the trimmed text plus 18 pixels, capped at maxWidth, with that cap
    * never under 20.
    */
   private void renderTexturedTitle(GuiGraphics graphics, Component title, int centerX, int topY, int maxWidth) {
      int barTextW = Math.max(20, maxWidth);
      MutableComponent component = Component.literal(this.fitInfoText(title, barTextW - 18));
      int barW = Math.min(barTextW, this.font.width(component) + 18);
      CoopUi.renderTitleBar(graphics, centerX - barW / 2, topY, barW, 18);
      graphics.drawCenteredString(this.font, component, centerX, topY + 5, -1);
   }

   /**
    * Returns the plain string if it fits. Otherwise it cuts the text to maxWidth less the ellipsis
    * width, keeping a budget of at least 1 pixel, and appends the ellipsis.
    */
   private String fitInfoText(Component title, int maxWidth) {
      String text = title.getString();
      if (this.font.width(text) <= maxWidth) {
         return text;
      } else {
         String ellipsis = "…";
         String trimmed = this.font.plainSubstrByWidth(text, Math.max(1, maxWidth - this.font.width(ellipsis)));
         return trimmed + ellipsis;
      }
   }

   /**
    * When not hovered, or when there is nothing to scroll, the timer and offset are reset.
    * Otherwise it waits 650 ms and then scrolls one pixel per 24 ms up to the maximum: 2000 ms
    * after the hover starts gives (2000-650)/24=56 pixels.
    */
   private void updateHandicapInfoAutoScroll(boolean hovered) {
      if (!hovered || this.handicapInfoMaxScroll <= 0) {
         this.handicapInfoHoverStartedAt = -1L;
         this.handicapInfoScroll = 0;
      } else {
         long now = Util.getMillis();
         if (this.handicapInfoHoverStartedAt < 0L) {
            this.handicapInfoHoverStartedAt = now;
         }

         long scrolling = Math.max(0L, now - this.handicapInfoHoverStartedAt - HANDICAP_INFO_SCROLL_DELAY_MS);
         this.handicapInfoScroll = Mth.clamp((int)(scrolling / HANDICAP_INFO_SCROLL_MS_PER_PIXEL), 0, this.handicapInfoMaxScroll);
      }
   }

   /**
    * Uses the same geometry as the click test in mouseClicked, so a highlighted tab is the one a
    * click would select.
    */
   private boolean isTabHovered(int mouseX, int mouseY, int index, int tabW) {
      int x = this.panelX + 14 + index * (tabW + 4);
      return mouseX >= x && mouseX < x + tabW && mouseY >= this.tabY && mouseY < this.tabY + 24;
   }

   /**
    * Returns the option after value, wrapping to the first; a value not in the list also gives the
    * first. With [0, 5, 10], 5 gives 10, 10 gives 0 and 3 gives 0. options must not be empty,
    * since getFirst throws on an empty list.
    */
   private static int cycle(int value, List<Integer> options) {
      for (int i = 0; i < options.size(); i++) {
         if (value == options.get(i)) {
            return options.get((i + 1) % options.size());
         }
      }

      return options.getFirst();
   }

   /**
    * For these labels 0 shows as off; any other value gets a sign in front, so 2 becomes -2 here
    * and +2 in plusValue.
    */
   private static Component minusValue(int value) {
      return value == 0 ? Component.translatable("cobblecoop.handicap.off") : Component.literal("-" + value);
   }

   private static Component plusValue(int value) {
      return value == 0 ? Component.translatable("cobblecoop.handicap.off") : Component.literal("+" + value);
   }

   /**
    * -1 has its own same-level label, and other nonzero values show as a negative offset.
    */
   private static Component belowValue(int value) {
      if (value == 0) {
         return Component.translatable("cobblecoop.handicap.off");
      } else {
         return value == -1 ? Component.translatable("cobblecoop.handicap.same_level") : Component.literal("-" + value);
      }
   }

   private static Component capValue(int value) {
      return value == 0 ? Component.translatable("cobblecoop.handicap.off") : Component.literal("≤" + value);
   }

   private static Component movesValue(int value) {
      return value == 0 ? Component.translatable("cobblecoop.handicap.off") : Component.translatable("cobblecoop.handicap.moves_value", value);
   }

   /**
    * 100 shows as off, matching the active test of less than 100 on the rows that use this label.
    */
   private static Component percentValue(int value) {
      return value == 100 ? Component.translatable("cobblecoop.handicap.off") : Component.literal(value + "%");
   }

   private static Component generationValue(int value) {
      return value == 0 ? Component.translatable("cobblecoop.handicap.off") : Component.translatable("cobblecoop.handicap.generation_value", value);
   }

   /**
    * Label keys for each enum state. Each switch expression must cover every constant, so a new
    * state needs a label here.
    */
   private static Component trainerPokemonRandomizerValue(HandicapSettings.TrainerPokemonRandomizer randomizer) {
      return Component.translatable(switch (randomizer) {
         case OFF -> "cobblecoop.handicap.off";
         case PARTIAL -> "cobblecoop.handicap.partial";
         case ON -> "cobblecoop.handicap.on";
      });
   }

   private static Component aiDifficultyValue(HandicapSettings.AiDifficulty difficulty) {
      return Component.translatable(switch (difficulty) {
         case STANDARD -> "cobblecoop.handicap.ai_difficulty.standard";
         case STRATEGIC -> "cobblecoop.handicap.ai_difficulty.strategic";
         case COMPETITIVE -> "cobblecoop.handicap.ai_difficulty.competitive";
      });
   }

   private static Component trainerDataRandomizerValue(HandicapSettings.TrainerDataRandomizer randomizer, boolean moves) {
      return Component.translatable(switch (randomizer) {
         case OFF -> "cobblecoop.handicap.off";
         case LEGAL -> "cobblecoop.handicap.only_legal";
         // The ON state gets one label for moves and another for abilities, chosen by the moves
         // flag.
         case ON -> moves ? "cobblecoop.handicap.any_standard" : "cobblecoop.handicap.on";
         case UNRESTRICTED -> "cobblecoop.handicap.unrestricted";
      });
   }

   private static Component trainerItemRandomizerValue(HandicapSettings.TrainerItemRandomizer randomizer) {
      return Component.translatable(switch (randomizer) {
         case OFF -> "cobblecoop.handicap.off";
         case RANDOM -> "cobblecoop.handicap.random";
         case COMPETITIVE -> "cobblecoop.handicap.competitive";
      });
   }

   private static Component trainerIvValue(HandicapSettings.TrainerIvMode mode) {
      return Component.translatable(switch (mode) {
         case OFF -> "cobblecoop.handicap.off";
         case PERFECT -> "cobblecoop.handicap.perfect";
         case COMPETITIVE -> "cobblecoop.handicap.competitive";
      });
   }

   private static Component trainerEvValue(HandicapSettings.TrainerEvMode mode) {
      return Component.translatable(switch (mode) {
         case OFF -> "cobblecoop.handicap.off";
         case ON -> "cobblecoop.handicap.maxed";
         case COMPETITIVE -> "cobblecoop.handicap.competitive";
         case ILLEGAL -> "cobblecoop.handicap.illegal";
      });
   }

   private static Component trainerRandomizerTooltip() {
      return modeTooltip(
         new SetupScreen.ModeTooltipEntry("cobblecoop.handicap.off", "cobblecoop.handicap.trainer_randomizer.option.off", ChatFormatting.GRAY),
         new SetupScreen.ModeTooltipEntry("cobblecoop.handicap.partial", "cobblecoop.handicap.trainer_randomizer.option.partial", ChatFormatting.GOLD),
         new SetupScreen.ModeTooltipEntry("cobblecoop.handicap.on", "cobblecoop.handicap.trainer_randomizer.option.on", ChatFormatting.GREEN)
      );
   }

   private static Component aiDifficultyTooltip() {
      return modeTooltip(
         new SetupScreen.ModeTooltipEntry("cobblecoop.handicap.ai_difficulty.standard", "cobblecoop.handicap.ai_difficulty.option.standard", ChatFormatting.GRAY),
         new SetupScreen.ModeTooltipEntry(
            "cobblecoop.handicap.ai_difficulty.strategic", "cobblecoop.handicap.ai_difficulty.option.strategic", ChatFormatting.AQUA
         ),
         new SetupScreen.ModeTooltipEntry(
            "cobblecoop.handicap.ai_difficulty.competitive", "cobblecoop.handicap.ai_difficulty.option.competitive", ChatFormatting.GOLD
         )
      );
   }

   private static Component trainerMoveRandomizerTooltip() {
      return modeTooltip(
         new SetupScreen.ModeTooltipEntry("cobblecoop.handicap.off", "cobblecoop.handicap.trainer_move_randomizer.option.off", ChatFormatting.GRAY),
         new SetupScreen.ModeTooltipEntry("cobblecoop.handicap.only_legal", "cobblecoop.handicap.trainer_move_randomizer.option.legal", ChatFormatting.AQUA),
         new SetupScreen.ModeTooltipEntry(
            "cobblecoop.handicap.any_standard", "cobblecoop.handicap.trainer_move_randomizer.option.standard", ChatFormatting.GOLD
         ),
         new SetupScreen.ModeTooltipEntry(
            "cobblecoop.handicap.unrestricted", "cobblecoop.handicap.trainer_move_randomizer.option.unrestricted", ChatFormatting.RED
         )
      );
   }

   private static Component trainerAbilityRandomizerTooltip() {
      return modeTooltip(
         new SetupScreen.ModeTooltipEntry("cobblecoop.handicap.off", "cobblecoop.handicap.trainer_ability_randomizer.option.off", ChatFormatting.GRAY),
         new SetupScreen.ModeTooltipEntry(
            "cobblecoop.handicap.only_legal", "cobblecoop.handicap.trainer_ability_randomizer.option.legal", ChatFormatting.AQUA
         ),
         new SetupScreen.ModeTooltipEntry("cobblecoop.handicap.on", "cobblecoop.handicap.trainer_ability_randomizer.option.on", ChatFormatting.RED)
      );
   }

   private static Component trainerItemRandomizerTooltip() {
      return modeTooltip(
         new SetupScreen.ModeTooltipEntry("cobblecoop.handicap.off", "cobblecoop.handicap.trainer_item_randomizer.option.off", ChatFormatting.GRAY),
         new SetupScreen.ModeTooltipEntry("cobblecoop.handicap.random", "cobblecoop.handicap.trainer_item_randomizer.option.random", ChatFormatting.GOLD),
         new SetupScreen.ModeTooltipEntry(
            "cobblecoop.handicap.competitive", "cobblecoop.handicap.trainer_item_randomizer.option.competitive", ChatFormatting.AQUA
         )
      );
   }

   private static Component trainerIvTooltip() {
      return modeTooltip(
         new SetupScreen.ModeTooltipEntry("cobblecoop.handicap.off", "cobblecoop.handicap.trainer_max_ivs.option.off", ChatFormatting.GRAY),
         new SetupScreen.ModeTooltipEntry("cobblecoop.handicap.perfect", "cobblecoop.handicap.trainer_max_ivs.option.perfect", ChatFormatting.GREEN),
         new SetupScreen.ModeTooltipEntry(
            "cobblecoop.handicap.competitive", "cobblecoop.handicap.trainer_max_ivs.option.competitive", ChatFormatting.AQUA
         )
      );
   }

   private static Component trainerEvTooltip() {
      return modeTooltip(
         new SetupScreen.ModeTooltipEntry("cobblecoop.handicap.off", "cobblecoop.handicap.trainer_max_evs.option.off", ChatFormatting.GRAY),
         new SetupScreen.ModeTooltipEntry("cobblecoop.handicap.maxed", "cobblecoop.handicap.trainer_max_evs.option.on", ChatFormatting.GREEN),
         new SetupScreen.ModeTooltipEntry("cobblecoop.handicap.competitive", "cobblecoop.handicap.trainer_max_evs.option.competitive", ChatFormatting.AQUA),
         new SetupScreen.ModeTooltipEntry("cobblecoop.handicap.illegal", "cobblecoop.handicap.trainer_max_evs.option.illegal", ChatFormatting.RED)
      );
   }

   /**
    * Builds one text with a bullet line per entry and a blank line between entries: bullet and
    * bold label in the entry color, a dark grey dash, then a grey description.
    */
   private static Component modeTooltip(SetupScreen.ModeTooltipEntry... entries) {
      MutableComponent component = Component.empty();

      for (int i = 0; i < entries.length; i++) {
         SetupScreen.ModeTooltipEntry entry = entries[i];
         component = component.copy()
            .append(i == 0 ? "" : "\n\n")
            .append(Component.literal("• ").withStyle(entry.color()))
            .append(Component.translatable(entry.labelKey()).withStyle(entry.color(), ChatFormatting.BOLD))
            .append(Component.literal(" — ").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.translatable(entry.descriptionKey()).withStyle(ChatFormatting.GRAY));
      }

      return component;
   }

   /**
    * Label key, description key and color for one line of a mode tooltip.
    */
   private record ModeTooltipEntry(String labelKey, String descriptionKey, ChatFormatting color) {
   }

   // Last segment of the translation key, after the final '.'.
   private static String fieldId(String translationKey) {
      // With no '.' in the key, lastIndexOf gives -1, so the whole key is returned.
      return translationKey.substring(translationKey.lastIndexOf(46) + 1);
   }

   /**
    * Sprite name for a row, so cobblecoop.handicap.move_limit gives handicap_move_limit.
    */
   private static String iconName(String translationKey) {
      return "handicap_" + fieldId(translationKey);
   }
}
