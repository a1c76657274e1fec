package com.norsarix.linkblocks.gui;

import com.norsarix.linkblocks.Main;
import com.norsarix.linkblocks.PluginKeys;
import com.norsarix.linkblocks.manager.LostBlocksManager;
import com.norsarix.linkblocks.utils.ColorUtils;
import com.norsarix.linkblocks.utils.ConfigManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Paged menu of lost blocks. The last two slots are kept for the previous and next buttons.
 */
public class LostBlocksGUI {

    private final Main plugin; // Referencia principal al plugin
    private final ConfigManager configManager; // Gestor de configuración
    private final LostBlocksManager lostBlocksManager; // Gestor de bloques perdidos
    private final int inventorySize; // Tamaño del inventario de la GUI
    private final int itemsPerPage; // Número de ítems de bloque por página
    private final int previousPageSlot; // Slot para el botón de página anterior
    private final int nextPageSlot;     // Slot para el botón de página siguiente

    /**
     * Constructor de LostBlocksGUI.
     * @param plugin La instancia principal del plugin Main.
     */
    public LostBlocksGUI(Main plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.lostBlocksManager = plugin.getLostBlocksManager();

        if (this.configManager == null || this.lostBlocksManager == null) {
            throw new IllegalStateException("Managers no inicializados para LostBlocksGUI");
        }

        this.inventorySize = configManager.getGuiSize("lost_blocks");
        // Se reservan los dos últimos slots para los botones de navegación
        this.itemsPerPage = inventorySize - 2;
        this.previousPageSlot = inventorySize - 2;
        this.nextPageSlot = inventorySize - 1;
    }

    /**
     * Abre el inventario de bloques perdidos para un jugador en una página específica.
     * @param player El jugador para el cual abrir el inventario.
     * @param page El número de la página a mostrar (empezando en 0).
     */
    public void openInventory(Player player, int page) {
        List<ItemStack> allLostItems = lostBlocksManager.getLostBlocks();
        int totalItems = allLostItems.size();
        // An empty list still counts as one page, so "1/1" is shown. For example, 105 items with
        // 52 per page gives ceil(2.02), which is 3 pages.
        int totalPages = (totalItems == 0) ? 1 : (int) Math.ceil((double) totalItems / itemsPerPage);
        // A requested page out of range is clamped to 0..totalPages-1, so stale button targets
        // still open a valid page.
        page = Math.max(0, Math.min(page, totalPages - 1)); // Asegurar que la página esté en un rango válido

        String baseTitle = configManager.getGuiTitle("lost_blocks");
        // Usar colorize para colores dentro del título de la página.
        String titleWithPage = baseTitle + ColorUtils.colorize(" &8(&7Pág " + (page + 1) + "/" + totalPages + "&8)");
        Inventory gui = Bukkit.createInventory(null, inventorySize, titleWithPage);

        ItemStack placeholder = createPlaceholderItem();

        // Rellenar los slots reservados con placeholders (excepto botones de nav) si la configuración lo indica
        if (configManager.shouldFillEmptySlots()) {
            // Only slots past the item area are filled. Unused item slots on the last page stay
            // empty even when filling is on.
            for (int i = itemsPerPage; i < inventorySize; i++) {
                if (i != previousPageSlot && i != nextPageSlot) {
                    gui.setItem(i, placeholder);
                }
            }
        }

        // Calcular qué ítems de bloque se deben mostrar en esta página
        int startIndex = page * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, totalItems);

        for (int i = startIndex; i < endIndex; i++) {
            int slotIndex = i - startIndex; // Slot relativo dentro del inventario de esta página
            // Always true, since endIndex limits the count to itemsPerPage. It stays as a bound on
            // the slot index.
            if (slotIndex < itemsPerPage) {
                gui.setItem(slotIndex, allLostItems.get(i));
            }
        }

        // Botón de página anterior
        if (page > 0) {
            // The button stores the zero-based target page. Its lore shows it one-based.
            gui.setItem(previousPageSlot, createNavButton("&a<- Página Anterior", "previous_page", page - 1));
        } else {
            // On edge pages a placeholder replaces the button, so the slot is never empty and
            // never clickable as navigation.
            gui.setItem(previousPageSlot, placeholder);
        }

        // Botón de página siguiente
        if (page < totalPages - 1) {
            gui.setItem(nextPageSlot, createNavButton("&aPágina Siguiente ->", "next_page", page + 1));
        } else {
            gui.setItem(nextPageSlot, placeholder);
        }

        player.openInventory(gui);
    }

    /**
     * Crea un botón de navegación para la GUI.
     * @param name Nombre del botón (se aplicarán códigos de color).
     * @param action Acción a realizar (para identificar el botón).
     * @param targetPage Página a la que lleva este botón.
     * @return Un ItemStack configurado como botón de navegación.
     */
    private ItemStack createNavButton(String name, String action, int targetPage) {
        ItemStack button = new ItemStack(Material.ARROW); // Material por defecto para navegación
        ItemMeta meta = button.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtils.colorize(name)); // Aplicar códigos de color
            List<String> lore = new ArrayList<>();
            lore.add(ColorUtils.colorize("&7Ir a la página " + (targetPage + 1))); // Aplicar códigos de color
            meta.setLore(lore);
            // Guardar la acción y la página objetivo en el ItemMeta para identificarlo al hacer clic
            meta.getPersistentDataContainer().set(PluginKeys.GUI_ACTION, PersistentDataType.STRING, action);
            meta.getPersistentDataContainer().set(PluginKeys.GUI_TARGET_PAGE, PersistentDataType.INTEGER, targetPage);
            button.setItemMeta(meta);
        }
        return button;
    }

    /**
     * Crea un ItemStack para usar como placeholder de los slots vacíos en la GUI.
     * @return Un ItemStack configurado como placeholder.
     */
    private ItemStack createPlaceholderItem() {
        Material fillMaterial = Material.matchMaterial(configManager.getFillItemMaterial());
        if (fillMaterial == null || fillMaterial == Material.AIR) {
            fillMaterial = Material.GRAY_STAINED_GLASS_PANE; // Fallback
        }
        ItemStack fillItem = new ItemStack(fillMaterial);
        ItemMeta fillMeta = fillItem.getItemMeta();
        if (fillMeta != null) {
            fillMeta.setDisplayName(" "); // Espacio en blanco como nombre para que no estorbe
            fillItem.setItemMeta(fillMeta);
        }
        return fillItem;
    }
}
