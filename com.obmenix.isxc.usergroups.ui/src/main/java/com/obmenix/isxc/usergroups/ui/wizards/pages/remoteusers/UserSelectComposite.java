/*
 * Shows a server's LDAP containers as a tree beside a checkbox table of the users and groups in
 * the chosen container, and records which entries are checked. reloadInputs must run after create:
 * it stores the server config, loads that server's containers and previously selected entries from
 * the service, and resets both viewers. Choosing a container fills the table, then setChecked
 * ticks entries already in the selection map and greys names the service reports as duplicates.
 * Check changes add to or remove from that map, keyed by entry type. Display names come from
 * extractName, which takes the value of each name's first RDN and caches it.
 */
package com.obmenix.isxc.usergroups.ui.wizards.pages.remoteusers;

import com.obmenix.isxc.logging.Logger;
import com.obmenix.isxc.usergroups.model.IUserAndUserGroupsService;
import com.obmenix.isxc.usergroups.model.LdapNameType;
import com.obmenix.isxc.usergroups.ui.Messages;
import com.obmenix.isxc.usergroups.ui.labelproviders.UserNameLabelProvider;
import com.obmenix.isxc.widgetutils.sorters.GenericTextSorter;
import com.obmenix.isxc.widgetutils.sorters.TableSortSelectionListener;
import com.obmenix.varlib.model.usergroup.User;
import com.netbotz.model.usergroup.LdapAuthListData;
import com.netbotz.model.usergroup.LdapAuthServerConfig;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class UserSelectComposite extends Composite {

  /**
   * Key under which this composite adds and removes its entry in the owning page's error list.
   */
  private static final String DUPLICATE_USER_ERROR = "duplicate_user_error_id";
  LdapAuthServerConfig serverConfig;
  private CheckboxTableViewer selectUsersOnServerViewer;
  /**
   * Per-type lists of chosen entries; reloadInputs replaces it with the service's copy, and check
   * events edit those lists in place.
   */
  private Map<Enum<LdapNameType.Type>, List<LdapAuthListData>> selectedOnServer = new HashMap<>();
  IUserAndUserGroupsService userAndUserGroupsService;
  private CheckboxTreeViewer containersTreeViewer;
  private TreeViewerColumn tvc;
  /**
   * Any String works as tree input; the content provider answers a String with the search base as
   * the single top node.
   */
  private static final String ROOT_INPUT = "Rooty";
  private final RemoteUserSelectPage remoteUserSelectPage;
  /**
   * Every container of the current server, loaded in reloadInputs; getChildren filters it per
   * parent and drops the search base from it.
   */
  private List<LdapName> containers;
  /**
   *  The first selection event on the containers tree, fired while the page loads, is ignored.
   */
  private boolean initialPageLoad = true;


  public UserSelectComposite(final Composite parent, final int style,
      final LdapAuthServerConfig serverConfig, final RemoteUserSelectPage remoteUserSelectPage) {

    super(parent, style);
    this.serverConfig = serverConfig;
    this.remoteUserSelectPage = remoteUserSelectPage;

  }

  public void create() {

    userAndUserGroupsService =
        PlatformUI.getWorkbench()
            .getService(IUserAndUserGroupsService.class);

    final Tree tree = new Tree(this, SWT.NONE);
    tree.setLayout(new GridLayout(1, false));
    tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    containersTreeViewer = new CheckboxTreeViewer(tree);
    // Level 2 opens the search base and shows its direct child containers.
    containersTreeViewer.setAutoExpandLevel(2);
    containersTreeViewer.setContentProvider(new ContainersContentProvider());

    tvc = new TreeViewerColumn(containersTreeViewer, SWT.NONE);
    tvc.getColumn().setWidth(350);
    tvc.setLabelProvider(new ColumnLabelProvider() {

      @Override
      public Image getImage(final Object element) {

        return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
      }

      @Override
      public String getText(final Object element) {
        if (element instanceof LdapName) {
          // The search base is shown as its full name string; other containers show only their
          // extracted name.
          if (element.equals(getRootNode())) {
            return getRootNode().toString();
          }
          return extractName((LdapName) element);
        }
        return null;
      }
    });


    containersTreeViewer.getTree().setHeaderVisible(true);

    final Table usersTable = new Table(this, SWT.BORDER | SWT.CHECK);
    usersTable.setLayout(new GridLayout(1, false));
    final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    gd.widthHint = 200;
    usersTable.setLayoutData(gd);

    // The table viewer is virtual and uses hash lookup, so setChecked and setGrayed can find rows
    // by their element.
    selectUsersOnServerViewer = CheckboxTableViewer.newCheckList(usersTable, SWT.VIRTUAL);
    selectUsersOnServerViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    selectUsersOnServerViewer.setContentProvider(new UsersOnServerContentProvider(serverConfig));
    final TableViewerColumn usersHeader =
        new TableViewerColumn(selectUsersOnServerViewer, SWT.NONE);
    usersHeader.getColumn().setWidth(300);
    usersHeader.getColumn().setText(Messages.userAndGroups);

    selectUsersOnServerViewer.getTable().setHeaderVisible(true);

    final SelectUserAndGroupsLabelProvider labelProvider = new SelectUserAndGroupsLabelProvider();
    selectUsersOnServerViewer.setLabelProvider(labelProvider);
    selectUsersOnServerViewer.setUseHashlookup(true);


    GenericTextSorter sorter = new GenericTextSorter(labelProvider);
    TableSortSelectionListener tssl =
        new TableSortSelectionListener(selectUsersOnServerViewer, usersHeader.getColumn(), sorter,
            SWT.DOWN, false);
    // Sorts the single column by its label text at start.
    tssl.chooseColumnForSorting();

    containersTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

      @Override
      public void selectionChanged(final SelectionChangedEvent event) {
        if (initialPageLoad) {
          initialPageLoad = false;
        } else {
          // Only the first selected container fills the table; clearing the selection leaves the
          // table as it is.
          final Object o = ((IStructuredSelection) event.getSelection()).getFirstElement();
          if (o != null) {
            BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {

              @Override
              public void run() {
                // The content provider fetches the container's entries; setChecked must follow
                // because new rows arrive unchecked.
                selectUsersOnServerViewer.setInput(o);
                setChecked();
              }
            });
          }
        }
      }
    });

    selectUsersOnServerViewer.addCheckStateListener(new ICheckStateListener() {

      @Override
      public void checkStateChanged(final CheckStateChangedEvent event) {
        final boolean checked = event.getChecked();
        final LdapNameType lnt = (LdapNameType) event.getElement();
        if (checked) {
          boolean isDuplicate = false;
          // Only groups are tested for a duplicate name here, so a checked user is always added to
          // the map.
          final boolean isGroup = lnt.getType() == LdapNameType.Type.groups;
          if (isGroup) {
            isDuplicate =
                userAndUserGroupsService.isDuplicateGroupName(extractName(lnt.getLdapName()));
          }

          if (isDuplicate) {
            // The check mark is removed at once so the row never shows as chosen.
            final CheckboxTableViewer cbtv = (CheckboxTableViewer) event.getCheckable();
            cbtv.setChecked(lnt, false);

            // The dialog opens after this event has been handled.
            Display.getDefault().asyncExec(new Runnable() {

              @Override
              public void run() {
                if (!isGroup) {
                  MessageDialog.openError(Display.getDefault().getActiveShell(),
                      Messages.remoteUserLabel, Messages.duplicateUser);
                } else {
                  MessageDialog.openError(Display.getDefault().getActiveShell(),
                      Messages.remoteGroupLabel, Messages.errorDuplicateGroupname);
                }
              }

            });
          } else {
            addSelectedOnServer(lnt.getType(), lnt.getLdapName());
          }
        } else {
          removeSelectedOnServer(lnt.getType(), lnt.getLdapName());
        }

      }
    });

    selectUsersOnServerViewer.addSelectionChangedListener(new ISelectionChangedListener() {

      @Override
      public void selectionChanged(final SelectionChangedEvent event) {

        // A row selection sets or clears the duplicate-name error on the owning page; an empty
        // selection clears it.
        if (((IStructuredSelection) event.getSelection()).getFirstElement() != null
            && ((IStructuredSelection) event.getSelection()).getFirstElement() instanceof LdapNameType) {
          final LdapNameType lnt =
              (LdapNameType) ((IStructuredSelection) event.getSelection()).getFirstElement();
          if (userAndUserGroupsService.isDuplicateName(extractName(lnt
              .getLdapName()), serverConfig)) {
            remoteUserSelectPage.getErrorList().addError(DUPLICATE_USER_ERROR,
                Messages.duplicateUser);
          } else {
            remoteUserSelectPage.getErrorList().removeError(DUPLICATE_USER_ERROR);
          }
        } else {
          remoteUserSelectPage.getErrorList().removeError(DUPLICATE_USER_ERROR);
        }
      }
    });
  }

  public void reloadInputs(final LdapAuthServerConfig serverConfig) {
    this.serverConfig = serverConfig;
    // Containers and selections are loaded before the tree input is set, because the tree's
    // content provider reads containers and setChecked reads selectedOnServer.
    containers = userAndUserGroupsService.getContainers(serverConfig);
    loadSelectedOnServer();
    // The table's old rows and check marks go; picking a container fills it again by setChecked.
    selectUsersOnServerViewer.setInput(null);
    tvc.getColumn().setText(
        MessageFormat.format(Messages.containers, serverConfig.getHost().getHostString()));

    containersTreeViewer.setInput(ROOT_INPUT);
    containersTreeViewer.refresh();
    containersTreeViewer.expandToLevel(2);
  }

  private void loadSelectedOnServer() {
    // Replaces the map with the saved selection for this server id.
    selectedOnServer = userAndUserGroupsService.getSelectedOnServer(serverConfig.getServerId());
  }

  public Map<Enum<LdapNameType.Type>, List<LdapAuthListData>> getSelectedOnServer() {
    return selectedOnServer;
  }

  /**
   * Requires the map to hold a list for the type already, since the entry is added to the list
   * that get returns.
   */
  private void addSelectedOnServer(final Enum<LdapNameType.Type> type, final LdapName entity) {
    final LdapAuthListData lald = new LdapAuthListData(null, extractName(entity), false, false, entity);
    final List<LdapAuthListData> list = selectedOnServer.get(type);
    list.add(lald);
    selectedOnServer.put(type, list);
  }

  /**
   * Matches by extracted name only, so each entry of that type whose name matches is removed; the
   * object built here only supplies that name. Unchecking "cn=bob,ou=a,dc=x" also removes a
   * "cn=bob,ou=b,dc=x" entry of the same type.
   */
  private void removeSelectedOnServer(final Enum<LdapNameType.Type> type,
      final LdapName user) {
    final LdapAuthListData lald = new LdapAuthListData(null, extractName(user), false, false, user);
    final List<LdapAuthListData> list = selectedOnServer.get(type);
    final Iterator<LdapAuthListData> iterator = list.iterator();
    while (iterator.hasNext()) {
      final LdapAuthListData data = iterator.next();
      if (lald.getName().equals(data.getName())) {
        iterator.remove();
      }
    }
    selectedOnServer.put(type, list);
  }

  /**
   * Cache from full LDAP name to display name; a name that fails to unescape is cached as "".
   */
  private final HashMap<LdapName, String> nameMap = new HashMap<LdapName, String>();

  /**
   * javax.naming LdapName keeps the rightmost RDN at index 0, so index size-1 is the leftmost RDN.
   * For "cn=alice,ou=people,dc=ex,dc=com" that gives "alice", and an escaped value such as
   * "Smith\, Jo" becomes "Smith, Jo".
   */
  private String extractName(final LdapName n) {
    String name = nameMap.get(n);
    if (name != null) {
      return name;
    }
    final Rdn cn = n.getRdn(n.size() - 1);
    try {
      name = (String) Rdn.unescapeValue((String) cn.getValue());
    } catch (final Exception e) {
      name = "";
      Logger.getInstance().logError("Illegal LDAP/AD Attribute", e);
    }
    nameMap.put(n, name);
    return name;
  }

  private Object getRootNode() {
    // The current config's search base, compared with tree elements by equals.
    return serverConfig.getSearchBase();
  }

  /**
   * Has no listeners and reports no label property, so labels change only when the viewer
   * refreshes.
   */
  private class TreeLabelProvider implements ILabelProvider {

    @Override
    public void addListener(final ILabelProviderListener listener) {

    }

    @Override
    public void dispose() {

    }

    @Override
    public boolean isLabelProperty(final Object element, final String property) {

      return false;
    }

    @Override
    public void removeListener(final ILabelProviderListener listener) {

    }

    @Override
    public Image getImage(final Object element) {

      return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);

    }

    @Override
    public String getText(final Object element) {
      if (element instanceof LdapName) {
        return extractName((LdapName) element);
      }
      return null;
    }

  }

  private class SelectUserAndGroupsLabelProvider extends TreeLabelProvider {

    UserNameLabelProvider ulp = new UserNameLabelProvider();

    @Override
    public Image getImage(final Object element) {
      // Scans the service's users for a username equal to the entry's display name and borrows
      // that user's image; no match gives no image.
      if (element instanceof LdapNameType) {
        final String name = extractName(((LdapNameType) element).getLdapName());
        final List<User> users = userAndUserGroupsService.getUsers();
        for (final User user : users) {
          if (user.getUsername().equals(name)) {
            return ulp.getImage(user);
          }
        }
      }
      return null;
    }

    @Override
    public String getText(final Object element) {
      if (element instanceof LdapNameType) {
        final LdapNameType ldapname = (LdapNameType) element;
        return extractName(ldapname.getLdapName());
      }
      return null;
    }

  }

  private class ContainersContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getChildren(final Object parentElement) {
      // The String input yields the search base as the only top node, or nothing when the config
      // has no search base.
      if (parentElement instanceof String) {
        if (getRootNode() == null) {
          return new Object[0];
        }
        return new Object[] {getRootNode()};

      }
      if (parentElement instanceof LdapName) {
        final LdapName parentLdapName = (LdapName) parentElement;
        final List<LdapName> builtupChildren = new ArrayList<LdapName>();
        for (final Iterator<LdapName> iterator = containers.iterator(); iterator.hasNext();) {
          final LdapName ldapName = iterator.next();

          // Removed from the shared list, so later calls also skip the search base.
          if (ldapName.equals(getRootNode())) {
            // The search base itself is not listed, only its containers.
            iterator.remove();
          }

          final int parentSize = parentLdapName.getRdns().size();
          final int ldapNameSize = ldapName.getRdns().size();
          // Direct children are one RDN longer than the parent and start with its RDNs.
          if ((parentSize + 1 == ldapNameSize) && ldapName.startsWith(parentLdapName.getRdns())) {
            builtupChildren.add(ldapName);
          }
        }
        // Null rather than an empty array, so hasChildren reports false for a leaf container.
        return builtupChildren.isEmpty() ? null : builtupChildren.toArray();
      }

      return null;
    }

    @Override
    public void dispose() {

    }

    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {

    }

    @Override
    public Object[] getElements(final Object inputElement) {

      return getChildren(inputElement);
    }

    @Override
    public Object getParent(final Object element) {

      // No parent is ever reported, so the viewer cannot expand upward from a child.
      return null;
    }

    @Override
    public boolean hasChildren(final Object element) {

      return getChildren(element) != null;
    }
  }

  /**
   * Rows are matched by their displayed text against the name of every selected entry of any type,
   * so a group and a user sharing a name are both ticked. Rows whose name the service reports as a
   * duplicate for this server are greyed.
   */
  private void setChecked() {
    final TableItem[] items = selectUsersOnServerViewer.getTable().getItems();
    final Map<Enum<LdapNameType.Type>, List<LdapAuthListData>> selectedMap = getSelectedOnServer();

    for (final TableItem tableItem : items) {

      final String s = tableItem.getText();
      for (final List<LdapAuthListData> selectedList : selectedMap.values()) {
        for (final LdapAuthListData selected : selectedList) {
          if (s.equals(selected.getName())) {
            selectUsersOnServerViewer.setChecked(tableItem.getData(), true);
          }
        }
      }

      final LdapNameType entry = (LdapNameType) tableItem.getData();

      if (userAndUserGroupsService
          .isDuplicateName(extractName(entry.getLdapName()), serverConfig)) {
        selectUsersOnServerViewer.setGrayed(tableItem.getData(), true);
      }
    }

  }
}
