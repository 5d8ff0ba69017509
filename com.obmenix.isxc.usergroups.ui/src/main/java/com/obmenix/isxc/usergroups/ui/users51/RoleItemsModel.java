/*
 * Builds the fixed role tables used to edit group privileges, once, when the class loads. Display
 * labels come from the workbench roles service. Each label is paired with a Role and a stable
 * string key to make the RoleItem arrays. The arrays are grouped under device and surveillance
 * headings, and their non-null roles are gathered into one set. getOrderedDisplayRoles works
 * separately: it builds a list of licensed roles with the admin role first.
 */
package com.obmenix.isxc.usergroups.ui.users51;

import com.obmenix.isxc.permissions.model.IRolesService;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.varlib.model.security.Role;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.ui.PlatformUI;

/**
 * Roles and UI Labels for group privilege definitions.
 */
public final class RoleItemsModel
{
    /**
     * This one label is shared by both no-access items, NONEBOT and NONESURV. Both of those items
     * carry a null role instead of a Role.
     */
    public static final String NO_ACCESS = Messages.configDeviceGroupNoAccess;

    public static final String SURV_PRIVS_GROUP = Messages.configDeviceGroupSurveillancePrivs;

    public static final String DEVICE_PRIVS_GROUP = Messages.configDeviceGroupDevicePrivs;

    // privilege labels
    public static final String SURV_ADMIN_ACCESS;

    public static final String SURV_VIEW_ACCESS;

    public static final String SURV_VIEW_TAG_ACCESS;

    public static final String SURV_VIEW_NO_CLIPS;

    public static final String BOT_ADMIN_ACCESS;

    public static final String BOT_VIEW_ACCESS;

    public static final String BOT_VIEW_NO_CAMERA;

    public static final String BOT_VIEW_CONT_ACCESS;

    public static final String SYS_ADMIN_ACCESS;

    // keys - do not change
    public static final String ADMIN_BOT_KEY = "ADMINBOT";

    public static final String ADMIN_SURV_KEY = "ADMINSURV";

    public static final String VIEW_PLUS_SURV_KEY = "VIEWSURVPLUS";

    public static final String VIEW_PLUS_BOT_KEY = "VIEWBOTPLUS";

    public static final String VIEW_SURV_NO_CLIPS_KEY = "VIEWSURVNOCIPS";

    public static final String VIEW_SURV_KEY = "VIEWSURV";

    public static final String VIEW_BOT_KEY = "VIEWBOT";

    public static final String VIEW_BOT_NO_CAMERAS_KEY = "VIEWBOTNOCAMERAS";

    public static final String NONE_SURV_KEY = "NONESURV";

    public static final String NONE_BOT_KEY = "NONEBOT";

    /**
     * The admin item comes first and the null-role no-access item comes last. Both of the grouped
     * arrays follow this pattern.
     */
    public static final RoleItem[] DEVICE_ROLES;

    public static final RoleItem[] SURV_ROLES;

    /**
     * Holds the four device items plus NONEBOT, then the four surveillance items plus NONESURV,
     * each built as a new RoleItem. It is not placed in ROLE_ITEM_GROUPS, so it adds nothing to
     * ALL_ROLES.
     */
    public static final RoleItem[] BOTH_ROLES;

    public static final RoleItemGroup DEVICE_ROLE_ITEM_GROUP;

    public static final RoleItemGroup SURV_ROLE_ITEM_GROUP;

    public static final RoleItemGroup[] ROLE_ITEM_GROUPS;

    public static final Set<Role> ALL_ROLES;

    static
    {
        // The initializer needs a running workbench the first time the class is touched. If
        // getService returns null, the next line throws NullPointerException. That surfaces as
        // ExceptionInInitializerError, and the class stays unusable for the rest of the run.
        IRolesService rolesService = PlatformUI.getWorkbench().getService(IRolesService.class);
        // Each label is looked up by the role's family and name.
        SURV_ADMIN_ACCESS = rolesService.getDisplayString(Role.ROLE_SURV_ADMIN.getFamily(), Role.ROLE_SURV_ADMIN.getName());
        SURV_VIEW_ACCESS = rolesService.getDisplayString(Role.ROLE_SURV_VIEW.getFamily(), Role.ROLE_SURV_VIEW.getName());
        SURV_VIEW_NO_CLIPS = rolesService.getDisplayString(Role.ROLE_SURV_VIEW_NO_CLIPS.getFamily(), Role.ROLE_SURV_VIEW_NO_CLIPS.getName());
        SURV_VIEW_TAG_ACCESS = rolesService.getDisplayString(Role.ROLE_SURV_VIEW_TAG.getFamily(), Role.ROLE_SURV_VIEW_TAG.getName());
        BOT_ADMIN_ACCESS = rolesService.getDisplayString(Role.ROLE_BOT_ADMIN.getFamily(), Role.ROLE_BOT_ADMIN.getName());
        BOT_VIEW_NO_CAMERA = rolesService.getDisplayString(Role.ROLE_BOT_VIEW_NO_CAMERAS.getFamily(), Role.ROLE_BOT_VIEW_NO_CAMERAS.getName());
        BOT_VIEW_ACCESS = rolesService.getDisplayString(Role.ROLE_BOT_VIEW.getFamily(), Role.ROLE_BOT_VIEW.getName());
        BOT_VIEW_CONT_ACCESS = rolesService.getDisplayString(Role.ROLE_BOT_VIEW_CONTROL.getFamily(), Role.ROLE_BOT_VIEW_CONTROL.getName());
        // No RoleItem is made for this role here, so it stays out of the groups and ALL_ROLES.
        // getOrderedDisplayRoles adds it separately.
        SYS_ADMIN_ACCESS = rolesService.getDisplayString(Role.ROLE_NBC_ADMIN.getFamily(), Role.ROLE_NBC_ADMIN.getName());

        // create mapping between keys and roles
        DEVICE_ROLES = new RoleItem[] {
                new RoleItem(Role.ROLE_BOT_ADMIN, ADMIN_BOT_KEY, BOT_ADMIN_ACCESS),
                new RoleItem(Role.ROLE_BOT_VIEW_CONTROL, VIEW_PLUS_BOT_KEY, BOT_VIEW_CONT_ACCESS),
                new RoleItem(Role.ROLE_BOT_VIEW, VIEW_BOT_KEY, BOT_VIEW_ACCESS),
                new RoleItem(Role.ROLE_BOT_VIEW_NO_CAMERAS, VIEW_BOT_NO_CAMERAS_KEY, BOT_VIEW_NO_CAMERA),
                new RoleItem(null, NONE_BOT_KEY, NO_ACCESS) // NONEBOT == No Access
        };
        SURV_ROLES = new RoleItem[] {
                new RoleItem(Role.ROLE_SURV_ADMIN, ADMIN_SURV_KEY, SURV_ADMIN_ACCESS),
                new RoleItem(Role.ROLE_SURV_VIEW_TAG, VIEW_PLUS_SURV_KEY, SURV_VIEW_TAG_ACCESS),
                new RoleItem(Role.ROLE_SURV_VIEW, VIEW_SURV_KEY, SURV_VIEW_ACCESS),
                new RoleItem(Role.ROLE_SURV_VIEW_NO_CLIPS, VIEW_SURV_NO_CLIPS_KEY, SURV_VIEW_NO_CLIPS),
                new RoleItem(null, NONE_SURV_KEY, NO_ACCESS) // NONESURV == No Access
        };
        BOTH_ROLES = new RoleItem[] {
                new RoleItem(Role.ROLE_BOT_ADMIN, ADMIN_BOT_KEY, BOT_ADMIN_ACCESS),
                new RoleItem(Role.ROLE_BOT_VIEW_CONTROL, VIEW_PLUS_BOT_KEY, BOT_VIEW_CONT_ACCESS),
                new RoleItem(Role.ROLE_BOT_VIEW, VIEW_BOT_KEY, BOT_VIEW_ACCESS),
                new RoleItem(Role.ROLE_BOT_VIEW_NO_CAMERAS, VIEW_BOT_NO_CAMERAS_KEY, BOT_VIEW_NO_CAMERA),
                new RoleItem(null, NONE_BOT_KEY, NO_ACCESS), // NONEBOT == No Access
                new RoleItem(Role.ROLE_SURV_ADMIN, ADMIN_SURV_KEY, SURV_ADMIN_ACCESS),
                new RoleItem(Role.ROLE_SURV_VIEW_TAG, VIEW_PLUS_SURV_KEY, SURV_VIEW_TAG_ACCESS),
                new RoleItem(Role.ROLE_SURV_VIEW, VIEW_SURV_KEY, SURV_VIEW_ACCESS),
                new RoleItem(Role.ROLE_SURV_VIEW_NO_CLIPS, VIEW_SURV_NO_CLIPS_KEY, SURV_VIEW_NO_CLIPS),
                new RoleItem(null, NONE_SURV_KEY, NO_ACCESS)  // NONESURV == No Access
        };
        
        // Each group pairs a heading label with its item array.
        DEVICE_ROLE_ITEM_GROUP = new RoleItemGroup(DEVICE_PRIVS_GROUP, DEVICE_ROLES);
        SURV_ROLE_ITEM_GROUP = new RoleItemGroup(SURV_PRIVS_GROUP, SURV_ROLES);
        
        ROLE_ITEM_GROUPS = new RoleItemGroup[] { DEVICE_ROLE_ITEM_GROUP, SURV_ROLE_ITEM_GROUP };

        // Walks both groups and skips the null-role no-access items. Any repeated role collapses
        // into one entry, so at most eight roles end up in the set.
        ALL_ROLES = new HashSet<Role>();
        for (RoleItemGroup roleItemGroup : ROLE_ITEM_GROUPS)
        {
            for (RoleItem roleItem : roleItemGroup.getItems())
            {
                Role role = roleItem.getRole();
                if (role != null)
                {
                    ALL_ROLES.add(role);
                }
            }
        }
    }
    
    /**
     * @return a list of roles in a preferred order
     */
    public static List<Role> getOrderedDisplayRoles()
    {
        List<Role> orderedRoles = new ArrayList<>();
    
        // Always put admin at the top
        orderedRoles.add(Role.ROLE_NBC_ADMIN);
    
        // Lists the licensed non-core roles as reported by Role.
        Set<Role> availableRoles = Role.getLicensedNonCoreRoles();
        List<Role> sortedAvailableRoles = new ArrayList<>(availableRoles);
        // Sorts by Role's natural ordering, which gives a stable display order.
        Collections.sort(sortedAvailableRoles);
    
        for (Role role : sortedAvailableRoles)
        {
            // This check keeps ROLE_NBC_ADMIN from appearing twice if the licensed set also
            // contains it. For example, licensed {B, ROLE_NBC_ADMIN, A} with A sorting first
            // yields [ROLE_NBC_ADMIN, A, B].
            if (!orderedRoles.contains(role))
                orderedRoles.add(role);
        }
    
        return orderedRoles;
    }
    /**
     * Hide constructor
     */
    protected RoleItemsModel()
    {
        // Throwing here stops any instance being made, even by a subclass that can reach the
        // protected constructor.
        throw new UnsupportedOperationException();
    }
}
