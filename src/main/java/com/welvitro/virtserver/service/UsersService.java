/*
 * Implements user management behind a REST layer: listing, reading, creating, editing and deleting
 * users, each returning a JAX-RS Response. Every operation runs its checks in a fixed order and
 * returns the first matching prebuilt error supplier, so a request reports only one error. Create
 * and update share validateUser for the length and email-format rules. Authorization goes through
 * isSelfOrAdmin, using the caller named in the SecurityContext. In addUser and updateUser,
 * PasswordService hashes the password before UsersRepository stores it, and the password is
 * cleared on the user sent back.
 */
package com.welvitro.virtserver.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.welvitro.virtserver.gen.resource.published.model.User;
import com.welvitro.virtserver.gen.resource.published.model.UserList;
import com.welvitro.virtserver.resources.json.JsonOutput;
import com.welvitro.virtserver.resources.utils.ErrorResponseUtil;
import com.welvitro.virtserver.security.utils.PasswordComplexityValidator;

import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

public class UsersService {
    static final int MAX_NAME_LENGTH = 64;
    static final int MAX_EMAIL_LENGTH = 320;
    static final int MIN_PASSWORD_LENGTH = 6;
    /**
     * The format takes a field name, a minimum and a maximum; for example, userName with 1 and 64
     * gives "userName should be at least 1 character and at most 64 characters long."
     */
    public static final String WRONG_LENGTH_ERROR_MESSAGE =
            "%s should be at least %s character and at most %s characters long.";
    /**
     * The error constants are Suppliers, and each failing path returns the result of calling get()
     * on one of them; ErrorResponseUtil pairs the status with the message.
     */
    public static final Supplier<Response> USER_DOES_NOT_EXIST_ERROR_RESPONSE =
            ErrorResponseUtil.createErrorResponse(Status.NOT_FOUND,
                                                  "A user with the specified username doesn't exist.");
    public static final Supplier<Response> USERNAME_CONTAINS_SPACES_ERROR_RESPONSE =
            ErrorResponseUtil.createErrorResponse(Status.BAD_REQUEST,
                                                  "The username cannot contain spaces.");
    public static final Supplier<Response> LAST_ADMIN_DOWNGRADE_ERROR_RESPONSE =
            ErrorResponseUtil.createErrorResponse(Status.BAD_REQUEST,
                                                  "The last user with the admin role cannot be downgraded.");
    public static final Supplier<Response> REGULAR_USER_ADMIN_UPGRADE_ERROR_RESPONSE =
            ErrorResponseUtil.createErrorResponse(Status.FORBIDDEN,
                                                  "A regular user cannot upgrade themself to be admin.");
    public static final Supplier<Response> USERNAME_AND_PASSWORD_REQUIRED_ERROR_RESPONSE =
            ErrorResponseUtil.createErrorResponse(Status.BAD_REQUEST,
                                                  "Username and password is required.");
    public static final Supplier<Response> USER_ALREADY_EXISTS_ERROR_RESPONSE =
            ErrorResponseUtil.createErrorResponse(Status.CONFLICT,
                                                  "The username is already in use.");
    public static final Supplier<Response> INVALID_EMAIL_FORMAT_ERROR_RESPONSE =
            ErrorResponseUtil.createErrorResponse(Status.BAD_REQUEST,
                                                  "Invalid email address format.");
    public static final Supplier<Response> USER_CANT_DELETE_THEMSELF_ERROR_RESPONSE =
            ErrorResponseUtil.createErrorResponse(Status.BAD_REQUEST,
                                                  "Logged in users cannot delete themselves.");
    private static final Supplier<Response> ONLY_ADMIN_EDIT_ERROR_RESPONSE =
            ErrorResponseUtil.createErrorResponse(Status.FORBIDDEN, "Only an admin can edit other users.");
    private static final Supplier<Response> ONLY_ADMIN_RETRIEVE_ERROR_RESPONSE =
            ErrorResponseUtil.createErrorResponse(Status.FORBIDDEN, "Only an admin retrieve other users.");
    private static final Supplier<Response> USER_NAME_LENGTH_ERROR_RESPONSE =
            ErrorResponseUtil.createErrorResponse(Status.BAD_REQUEST,
                                                  String.format(WRONG_LENGTH_ERROR_MESSAGE, "userName", 1,
                                                                MAX_NAME_LENGTH));
    private static final Supplier<Response> FIRST_NAME_LENGTH_ERROR_RESPONSE =
            ErrorResponseUtil.createErrorResponse(Status.BAD_REQUEST,
                                                  String.format(WRONG_LENGTH_ERROR_MESSAGE, "firstName", 1,
                                                                MAX_NAME_LENGTH));
    private static final Supplier<Response> LAST_NAME_LENGTH_ERROR_RESPONSE =
            ErrorResponseUtil.createErrorResponse(Status.BAD_REQUEST,
                                                  String.format(WRONG_LENGTH_ERROR_MESSAGE, "lastName", 1,
                                                                MAX_NAME_LENGTH));
    private static final Supplier<Response> EMAIL_LENGTH_ERROR_RESPONSE =
            ErrorResponseUtil.createErrorResponse(Status.BAD_REQUEST,
                                                  "email should be at most 320 characters long.");
    /**
     * The password bound reuses MAX_NAME_LENGTH, so the message reads at least 6 and at most 64
     * characters, matching the check in validateUser.
     */
    private static final Supplier<Response> PASSWORD_LENGTH_ERROR_RESPONSE =
            ErrorResponseUtil.createErrorResponse(Status.BAD_REQUEST,
                                                  String.format(WRONG_LENGTH_ERROR_MESSAGE, "password",
                                                                MIN_PASSWORD_LENGTH, MAX_NAME_LENGTH));
    public static final Pattern EMAIL_PATTERN = Pattern.compile(".+@.+");

    private final UsersRepository usersRepository;
    private final PasswordService passwordService;

    @Inject
    public UsersService(UsersRepository usersRepository, PasswordService passwordService) {
        this.usersRepository = usersRepository;
        this.passwordService = passwordService;
    }


    /**
     * Wraps whatever list the repository returns in a UserList and serializes it to JSON; a
     * serialization failure becomes a bare 500 with no body.
     */
    public Response getUsers() {
        List<User> users = usersRepository.getUsers();
        try {
            return Response.status(Status.OK)
                           .entity(JsonOutput.convert(new UserList().items(users)))
                           .type(MediaType.APPLICATION_JSON_TYPE)
                           .build();
        } catch (JsonProcessingException e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    public Response getUser(String userName, SecurityContext securityContext) {
        // Loads the caller's own record by principal name, because isSelfOrAdmin needs its admin
        // flag.
        User currentUser = usersRepository.getUser(securityContext.getUserPrincipal().getName());
        // The access check runs before the lookup, so a non-admin asking for another name gets 403
        // whether or not that user exists.
        if (!isSelfOrAdmin(userName, currentUser, securityContext)) {
            return ONLY_ADMIN_RETRIEVE_ERROR_RESPONSE.get();
        }
        User user = usersRepository.getUser(userName);
        if (user == null) {
            return USER_DOES_NOT_EXIST_ERROR_RESPONSE.get();
        }
        try {
            return Response.status(Status.OK)
                           .entity(JsonOutput.convert(user))
                           .type(MediaType.APPLICATION_JSON_TYPE)
                           .build();
        } catch (JsonProcessingException e) {
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    public Response addUser(User user) {
        // Both fields are mandatory on creation; any other field may be null and is then skipped
        // by validateUser.
        if (user.getUserName() == null || user.getPassword() == null) {
            return USERNAME_AND_PASSWORD_REQUIRED_ERROR_RESPONSE.get();
        }

        // The duplicate check comes before validation, so a taken name answers 409 even when other
        // fields are invalid.
        if (usersRepository.getUser(user.getUserName()) != null) {
            return USER_ALREADY_EXISTS_ERROR_RESPONSE.get();
        }

        Response response = validateUser(user);
        if (response != null) {
            return response;
        }

        // Spaces are checked after length, so a 65-character name containing spaces reports the
        // length error.
        if (user.getUserName() != null && user.getUserName().contains(" ")) {
            return USERNAME_CONTAINS_SPACES_ERROR_RESPONSE.get();
        }

        if (user.getPassword() == null || !PasswordComplexityValidator.validate(user.getPassword())) {
            return ErrorResponseUtil.INSUFFICIENT_PASSWORD_COMPLEXITY_ERROR_RESPONSE.get();
        }

        // The plain password is replaced by its hash before storing, the id returned by addUser is
        // written back, and then the password is cleared, so the response carries neither the
        // plain text nor the hash.
        user.password(passwordService.generatePasswordHash(user.getPassword()));
        user.setUserId(usersRepository.addUser(user));
        user.password(null);
        return Response.ok(user).build();
    }


    private boolean isValidLength(String name) {
        // Accepts a length from 1 to MAX_NAME_LENGTH inclusive: "" fails, 64 characters pass and
        // 65 fail. Callers check for null first, because isEmpty on null throws.
        return !name.isEmpty() && name.length() <= MAX_NAME_LENGTH;
    }

    public Response deleteUser(String userName, SecurityContext securityContext) {
        // Existence is checked before the self-delete rule, so an unknown name always answers 404.
        if (usersRepository.getUser(userName) == null) {
            return USER_DOES_NOT_EXIST_ERROR_RESPONSE.get();
        }
        // The comparison ignores case, so a caller logged in as "Alice" cannot delete "alice"
        // either.
        if (userName.equalsIgnoreCase(securityContext.getUserPrincipal().getName())) {
            return USER_CANT_DELETE_THEMSELF_ERROR_RESPONSE.get();
        }
        usersRepository.deleteUser(userName);
        // Success answers 204 with no body.
        return Response.noContent().build();
    }

    public Response updateUser(String userName, User user, SecurityContext securityContext) {
        User currentUser = usersRepository.getUser(securityContext.getUserPrincipal().getName());
        if (!isSelfOrAdmin(userName, currentUser, securityContext)) {
            return ONLY_ADMIN_EDIT_ERROR_RESPONSE.get();
        }
        // The isXSet flags separate an omitted field from an explicit null: an omitted userName or
        // password passes, but one sent as null is rejected.
        if ((user.isUserNameSet() && user.getUserName() == null) || (user.isPasswordSet() && user.getPassword() == null)) {
            return USERNAME_AND_PASSWORD_REQUIRED_ERROR_RESPONSE.get();
        }
        // validateUser only looks at non-null fields, so a partial update is checked only on the
        // fields it carries.
        Response response = validateUser(user);
        if (response != null) {
            return response;
        }
        if (user.isUserNameSet() && user.getUserName().contains(" ")) {
            return USERNAME_CONTAINS_SPACES_ERROR_RESPONSE.get();
        }
        if (user.isPasswordSet() && !PasswordComplexityValidator.validate(user.getPassword())) {
            return ErrorResponseUtil.INSUFFICIENT_PASSWORD_COMPLEXITY_ERROR_RESPONSE.get();
        }
        // An email sent as an explicit null is rejected here, because validateUser skips null
        // values; a non-null email that fails the pattern was already caught by validateUser.
        if (user.isEmailSet() && (user.getEmail() == null || !EMAIL_PATTERN.matcher(user.getEmail()).matches())) {
            return INVALID_EMAIL_FORMAT_ERROR_RESPONSE.get();
        }
        // Two rules apply. A non-admin cannot set admin to true, and callers cannot drop their own
        // admin flag while isLastAdmin reports them as the last admin. A null admin value counts
        // as a downgrade, because only Boolean.TRUE is treated as admin.
        if (user.isAdminSet()) {
            String loggedInUserName = securityContext.getUserPrincipal().getName();
            if (!currentUser.isAdmin() && Boolean.TRUE.equals(user.isAdmin())) {
                return REGULAR_USER_ADMIN_UPGRADE_ERROR_RESPONSE.get();
            }
            // This compares names ignoring case, while isSelfOrAdmin compares them exactly.
            if (loggedInUserName.equalsIgnoreCase(userName)
                        && !Boolean.TRUE.equals(user.isAdmin()) && usersRepository.isLastAdmin(userName)) {
                return LAST_ADMIN_DOWNGRADE_ERROR_RESPONSE.get();
            }
        }
        // Hashing happens only after every check has passed, so the repository receives the hash
        // instead of the plain password.
        if (user.isPasswordSet()) {
            user.password(passwordService.generatePasswordHash(user.getPassword()));
        }
        User editedUser = usersRepository.editUser(userName, user);
        // editUser returning null means no user has that name, which maps to 404.
        if (editedUser == null) {
            return USER_DOES_NOT_EXIST_ERROR_RESPONSE.get();
        } else {
            // The password is cleared on the returned user before it is serialized into the
            // response.
            editedUser.password(null);
            return Response.ok(editedUser).build();
        }
    }

    /**
     * Returns the response of the first failing rule, or null when every non-null field passes, in
     * this order: userName, firstName, lastName, email length, password length, email format. For
     * example, password "abc" has length 3, so it passes isValidLength but is under 6, and the
     * password length error is returned.
     */
    private Response validateUser(User user) {
        if (user.getUserName() != null && !isValidLength(user.getUserName())) {
            return USER_NAME_LENGTH_ERROR_RESPONSE.get();
        }
        if (user.getFirstName() != null && !isValidLength(user.getFirstName())) {
            return FIRST_NAME_LENGTH_ERROR_RESPONSE.get();
        }
        if (user.getLastName() != null && !isValidLength(user.getLastName())) {
            return LAST_NAME_LENGTH_ERROR_RESPONSE.get();
        }
        // Email has its own 320 limit and no lower bound here; an empty email then fails the
        // pattern check below.
        if (user.getEmail() != null && user.getEmail().length() > MAX_EMAIL_LENGTH) {
            return EMAIL_LENGTH_ERROR_RESPONSE.get();
        }
        if (user.getPassword() != null &&
                    (!isValidLength(user.getPassword()) || user.getPassword().length() < MIN_PASSWORD_LENGTH)) {
            return PASSWORD_LENGTH_ERROR_RESPONSE.get();
        }
        if (user.getEmail() != null && !EMAIL_PATTERN.matcher(user.getEmail()).matches()) {
            return INVALID_EMAIL_FORMAT_ERROR_RESPONSE.get();
        }
        return null;
    }

    /**
     * True when the requested name equals the principal name exactly (case-sensitive), or when the
     * caller's admin flag is Boolean.TRUE; a null flag counts as not admin. currentUser is only
     * dereferenced when the names differ, and must then be non-null.
     */
    private boolean isSelfOrAdmin(String userName, User currentUser, SecurityContext securityContext) {
        return userName.equals(securityContext.getUserPrincipal().getName())
                       || Boolean.TRUE.equals(currentUser.isAdmin());
    }


}
